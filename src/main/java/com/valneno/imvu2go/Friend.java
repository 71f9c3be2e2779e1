/*
 * Holds one user's profile and status fields, as a Serializable object. copyTo overwrites another
 * Friend with these values field by field. getSmallImage builds a 40 by 55 avatar URL from userId
 * and caches it.
 */
package com.valneno.imvu2go;

import java.io.Serializable;
import java.util.Date;

public class Friend implements Serializable
{
	public static final long serialVersionUID = 1L;
		
	int userId = 0;
	String name = null;
	boolean isOnline = false;
	boolean hasNoFriends = false;
	boolean friendsLoading = false;
	boolean noRequests = false;
	boolean isGuest = false;
	boolean isCreator = false;
	String imageURL = null;
	String smallImageURL = null;
	boolean hasVIP = false;
	boolean hasAP = false;
	boolean hasTryIt = false;
	public boolean isBlocked = false;
	public boolean isFriend = false;
	
	long lastUpdate = 0;
	int age;
	Date birthday;
	String gender = null;
	public String country;
	public String state;
	String location = null;
	String tagLine = null;
	String interests = null;
	String relationship = null;
	String orientation = null;
	String hereFor = null;
	String availability = null;
	
	int countryCode = 0;
	
	enum EWhichFriends { ALL_FRIENDS, ONLINE_FRIENDS, OFFLINE_FRIENDS, BLOCKED_FRIENDS, FRIEND_REQUESTS }

	// Get image url for the smaller version of the avatar image, cached after the first call
	String getSmallImage()
	{
		// A cached URL is returned as is, even if userId has changed since it was built.
		if (smallImageURL != null)
			return smallImageURL;
		
		// With userId 0 nothing is cached and "" is returned, so a later call made after the id is
		// set still builds the URL.
		if (userId != 0)
			return (smallImageURL = ServerManager.getScaledImageURL(userId, 40, 55));
		
		return "";
	}
	
	@Override
	public String toString()
	{
		// Returns null while name is unset.
		return name;
	}
	
	/**
	 * Copies every instance field; references such as birthday and the strings end up shared
	 * between both objects, not duplicated.
	 */
	public void copyTo(Friend dst)
	{
		dst.userId = userId;
		dst.name = name;
		dst.isOnline = isOnline;
		dst.hasNoFriends = hasNoFriends;
		dst.friendsLoading = friendsLoading;
		dst.noRequests = noRequests;
		dst.isGuest = isGuest;
		dst.isCreator = isCreator;
		dst.imageURL = imageURL;
		dst.smallImageURL = smallImageURL;
		dst.hasVIP = hasVIP;
		dst.hasAP = hasAP;
		dst.hasTryIt = hasTryIt;
		dst.isBlocked = isBlocked;
		dst.isFriend = isFriend;
		dst.birthday = birthday;
		dst.lastUpdate = lastUpdate;
		dst.age = age;
		dst.gender = gender;
		dst.country = country;
		dst.state = state;
		dst.location = location;
		dst.tagLine = tagLine;
		dst.interests = interests;
		dst.relationship = relationship;
		dst.orientation = orientation;
		dst.hereFor = hereFor;
		dst.availability = availability;
		dst.countryCode = countryCode;
	}
}
