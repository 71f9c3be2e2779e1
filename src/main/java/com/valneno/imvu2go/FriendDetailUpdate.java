/*
 * Callback through which code receives a Friend's details via setDetails.
 */
package com.valneno.imvu2go;

public interface FriendDetailUpdate {
	void setDetails(Friend f);
}
