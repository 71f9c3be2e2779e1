/*
 * Holds the views of one friend row and fills them from a Friend. setFromFriend shows one message
 * for the no-friends, loading and no-requests placeholders and hides the normal views; otherwise
 * it shows the icon, online, AP and VIP marks and the name, and a missing name makes
 * FriendManager.setFriend fetch it, whose result calls setFromFriend again on the UI thread.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class FriendWrapper {
	void showNormalElements(int visibility) {
		icon.setVisibility(visibility);
		available.setVisibility(visibility);
		ap.setVisibility(visibility);
		vip.setVisibility(visibility);
		name.setVisibility(visibility);
		// The ignore and accept buttons start null and are only set for some rows, so they are
		// skipped when absent.
		if (ignore != null)
			ignore.setVisibility(visibility);
		if (accept != null)
			accept.setVisibility(visibility);
	}

	/**
	 * Takes data from a Friend and sets this wrapper's views from it.
	 * @param activity	The activity used to load images and reach the server.
	 * @param f	The friend to get the information from.
	 */
	void setFromFriend(Activity activity, Friend f) {
		if (f != null) {
			// The flags are checked in this order, so a friend with hasNoFriends set shows that
			// message even if friendsLoading is also set.
			if (f.hasNoFriends) {
				no_friends.setVisibility(View.VISIBLE);
				no_friends.setText(R.string.no_friends);
				showNormalElements(View.INVISIBLE);
			} else if (f.friendsLoading) {
				no_friends.setVisibility(View.VISIBLE);
				no_friends.setText(R.string.friends_loading);
				showNormalElements(View.INVISIBLE);
			} else if (f.noRequests) {
				no_friends.setVisibility(View.VISIBLE);
				no_friends.setText(R.string.no_requests);
				showNormalElements(View.INVISIBLE);
			} else {
				showNormalElements(View.VISIBLE);
				no_friends.setVisibility(View.INVISIBLE);
				
				Util.m_cache.setBitmap(activity, f.getSmallImage(), icon);
				if (f.isOnline) 
					available.setVisibility(View.VISIBLE);
				else
					available.setVisibility(View.INVISIBLE);
				if (f.hasAP)
					ap.setVisibility(View.VISIBLE);
				else
					ap.setVisibility(View.INVISIBLE);
				if (f.hasVIP)
					vip.setVisibility(View.VISIBLE);
				else
					vip.setVisibility(View.INVISIBLE);
				if (f.name != null) 
					name.setText(f.name);
				else {
					name.setText(R.string.loading_name);
					ServerManager sm = ServerManager.getInstance(activity);
					FriendManager.setFriend(sm, f, this);
				}
			}
		}
	}
	
	int position;
	TextView name;
	ImageView icon;
	ImageView available;
	ImageView ap;
	ImageView vip;
	TextView no_friends;
	Button ignore = null;
	Button accept = null;
}
