package com.valneno.imvu2go;

import android.os.Handler;
import android.util.Log;

import com.valneno.imvu2go.ServerManager.ServerResultListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

// Holds all our friends.
public class FriendManager {
	/**
	 * A friend whose lastUpdate is older than this is refetched by updateEachFriend; 1000 * 60 *
	 * 60 = 3,600,000 ms.
	 */
	static final long STALE_FRIEND_MS = 1000 * 60 * 60; // 60 minutes.
	protected static final String TAG = "imvu2go.FriendManager";
	/**
	 * Fixed two slots; empty slots are skipped, and a slot whose listener throws during an update
	 * notification is cleared.
	 */
	public static ServerResultListener m_friendsUpdatedListener[] = new ServerResultListener[2];
	
	// Status flag to signal that Friend data has loaded.
	public static boolean m_friendsLoaded = false;
	public static boolean m_friendAvatarsLoaded = false;
	
	/**
	 * Returns null when the key is absent; any present value is turned into a string through
	 * toString.
	 */
	public static String getOptString(Map<String, Object> map, String key) {
		String out = null;
		Object o = map.get(key);
		if (o != null)
			out = o.toString();
		return out;
	}
	
	/**
	 * A present value that is not an Integer throws ClassCastException; an absent key gives null.
	 */
	public static Integer getOptInt(Map<String, Object> map, String key) {
		Integer out = null;
		Object o = map.get(key);
		if (o != null)
			out = (Integer)o;
		return out;
	}
	
	/**
	 * Only a value equal to the String "1" counts as set; an Integer 1 or "true" gives false.
	 */
	public static boolean getOptFlag(Map<String, Object> map, String key) {
		boolean out = false;
		Object o = map.get(key);
		if (o != null)
			out = o.equals("1");
		return out;
	}
    	
    /**
     * Pulls a friend from the server, and sets the FriendWrapper's view of the Friend.
     * @param sm
     * @param f
     * @param fw
     */
    public static void setFriend(final ServerManager sm, final Friend f, final FriendWrapper fw) {
    	Object args[] = {f.userId};
    	sm.queueRequest("test.avatarInfoForId", args, new ServerResultListener() {
	    public void receiveResult(Object result, String requestName) {
	    	// The fresh data is stored before being read back, so newFriend reflects this result.
	    	// On a failed result the stored entry is unchanged.
	    	handleFriendResult(sm, f.userId, result);
	    	final Friend newFriend = Util.m_saveData.getFriendById(f.userId);
	    	sm.m_activity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			// Views may only be touched on the UI thread. The stored friend is also copied
	    			// into f, so the caller's object sees the new data.
	    			fw.setFromFriend(sm.m_activity, newFriend);
	    			newFriend.copyTo(f);
	    		}
	    	});
	    }
		});
    }
    
    /**
     * Extracts friend data from the server's results and adds it to the Friend database.
     * @param sm		The ServerManager to use. 
     * @param userId	Friend.userId
     * @param result	The result from avatarInfoForId
     */
    public static void handleFriendResult(ServerManager sm, int userId, Object result) {
    	// Anything other than a Map, including null, is treated as a lost connection.
    	if (result != null && result instanceof Map) {
    		@SuppressWarnings("unchecked")
			Map<String, Object> resultMap = (Map<String, Object>)result;
    		Log.v(TAG, "Retrieved friend data for  " + resultMap.get("avatarName") + ", id: " + userId);
    		Util.m_saveData.setFriendData(userId, getOptString(resultMap, "avatarName"), 
    				getOptString(resultMap, "picUrl"), getOptString(resultMap, "picUrl_40x55"),
    				getOptFlag(resultMap, "hasVIPPass"), getOptFlag(resultMap, "hasAccessPass"),
    				getOptFlag(resultMap, "hasTryitPass"),
    				getOptFlag(resultMap, "isGuest"), getOptString(resultMap, "dob"), 
    				getOptInt(resultMap, "age"), getOptString(resultMap, "gender"));
    	} else {
    		Log.w(TAG, "FriendManager.handleFriendResult lostConnection");
    		Util.lostConnection(sm.m_activity);
    		
    		// Let the listeners know that we got disconnected.
    		sm.m_activity.runOnUiThread(new Runnable() {
    			public void run() {
    				for (int i = 0; i < m_friendsUpdatedListener.length; ++i) {
    					if (m_friendsUpdatedListener[i] != null) {
    						// A null result tells listeners that the update ended without data.
    						m_friendsUpdatedListener[i].receiveResult(null, null);
    					}
    				}
    			}
    		});
    	}
    	
    }
    
    /**
     * For each friend that hasn't been updated in the last hour, grabs their data from the server.
     */
    public static void updateEachFriend(final ServerManager sm) {
    	// This method is called from a background thread, so it may block.
    	while (!Util.m_saveData.friendDataDone()) {
			// Polls every 250 ms until the database has loaded; an interrupt abandons the whole
			// update.
			try {
				// Wait for the friends database to finish loading.
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
    	
    	// Only stale friends send a request, so only they are counted. With none stale the update
    	// is done at once.
    	final Friend[] friends = Util.m_saveData.getFriends(Friend.EWhichFriends.ALL_FRIENDS, true);
    	final long now = System.currentTimeMillis();
    	int stale = 0;
    	for (Friend f : friends)
    		if (now - f.lastUpdate > STALE_FRIEND_MS)
    			++stale;
    	final FriendCounter friendCount = new FriendCounter(stale);
    	if (stale == 0) {
    		m_friendAvatarsLoaded = true;
    		notifyFriendUpdateDone(sm);
    		return;
    	}
    	
    	// Avoid getting stuck forever.
    	m_handler.postDelayed(new Runnable() {
    			public void run() {
    				synchronized (friendCount) {
    					if (!friendCount.done) {
    						friendCount.done = true;
    						notifyFriendUpdateDone(sm);
    					}
    				}
    			}
    		}, FRIEND_UPDATE_TIMEOUT_MS);
    	
    	
    	for (int i=0; i < friends.length; ++i) {
    		final Friend f = friends[i];
    		// If the friend hasn't been updated in a while, refresh their info.
    		if (now - f.lastUpdate > STALE_FRIEND_MS) {
    	    	Object args[] = {f.userId};
    	    	sm.queueRequest("test.avatarInfoForId", args, new ServerResultListener() {
    		    public void receiveResult(Object result, String requestName) {
    		    	handleFriendResult(sm, f.userId, result);
    		    	synchronized (friendCount) {
    		    		// The last reply reports completion unless the timeout already has; the
    		    		// shared counter is guarded by the same lock the timeout uses.
    		    		if (--friendCount.count == 0 && !friendCount.done) {
    		    			friendCount.done = true;
    		    			notifyFriendUpdateDone(sm);
    		    		}
    		    		// This is set even when the timeout fired first, as long as every reply
    		    		// eventually arrived.
    		    		if (friendCount.count == 0) {
    		    			m_friendAvatarsLoaded = true;
    		    		}
    		    	}
    		    }
    			});
    		}
       	}
    }
    
    public static byte[] serializeFriend(Friend f) {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    
    	try {
    		ObjectOutputStream oos = new ObjectOutputStream(baos);
    		try {
    			oos.writeObject(f);
    			// Bytes are taken before close. Returns null if writing fails, for example when
    			// Friend holds a non-serializable field.
    			return baos.toByteArray();
    		} catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		} finally {
    			try {
    				oos.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    public static Friend unserializeFriend(byte buffer[]) {
    	ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
    	
    	try {
    		// Any read failure, or a class that cannot be resolved, yields null rather than an
    		// exception.
    		ObjectInputStream ois = new ObjectInputStream(bais);
    		try {
    			// An object of another type would throw ClassCastException here, which is not
    			// caught.
    			return (Friend)ois.readObject();
    		} catch (StreamCorruptedException e) {
    			e.printStackTrace();
    			return null;
    		}  catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		} catch (ClassNotFoundException e) {
    			e.printStackTrace();
    			return null;
    		} finally {
    			try {
    				bais.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    public static void updateFriends(final ServerManager sm) {
        Map<String, Object> emptyDict = new HashMap<String, Object>();
        Object args[] = {ServerManager.getUserID(), emptyDict};
	    sm.queueRequest("test.getBuddyState", args, new ServerResultListener() {
	    public void receiveResult(Object result, String requestName) {
	    	if (result != null && result instanceof Map) {
	    		@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = (Map<String, Object>)result;
	    		// The reply is processed off the UI thread because updateEachFriend blocks while
	    		// it waits for the database.
	    		UpdateFriendThread uft = new UpdateFriendThread(sm, resultMap);
	    		uft.start();
	    	} else {
	    		Util.lostConnection(sm.m_activity);
	    		notifyFriendUpdateDone(sm);
	    	}
	    }
		});
    }
    
    /** 
     * How long we're willing to wait for each friend update. 
     */
	private static final long FRIEND_UPDATE_TIMEOUT_MS = 3000;
    /** 
     * Obviously, this handler should be created in the UI thread.
     */
    private static final Handler m_handler = new Handler();
    
    /**
     * Listeners run on the UI thread; one that throws is dropped so later updates skip it.
     */
    public static void notifyFriendUpdateDone(final ServerManager sm) {
    	// Let the listeners know about the update.
		// TODO: something better than this.
		// TODO: Do we need to invoke a handler here?  If we do, what thread owns it?
		sm.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < m_friendsUpdatedListener.length; ++i) {
					if (m_friendsUpdatedListener[i] != null) {
						try {
							m_friendsUpdatedListener[i].receiveResult(null, null);
						} catch (Exception e) {
							m_friendsUpdatedListener[i] = null;
						}
					}
				}
			}
		});
    }

	/**
	 * Shared between the timeout and the reply callbacks; always access it while holding its lock.
	 */
	static class FriendCounter {
		FriendCounter(int initialCount) { count = initialCount; }
    	int count;
    	boolean done = false;
    }
 
    static class UpdateFriendThread extends Thread {
    	ServerManager sm = null;
    	Map<String, Object> resultMap = null;
    	
    	UpdateFriendThread(ServerManager _sm, Map<String, Object> _resultMap) {
    		sm = _sm;
    		resultMap = _resultMap;
    	}
    	
    	public void run() {
    		@SuppressWarnings("unchecked")
			Map<String, Object> friendMap = (Map<String, Object>)resultMap.get("buddy_list");
    		Object[] friends	= (Object[])friendMap.get("friends");
    		Object[] fans	= (Object[])friendMap.get("fans");
    		Object[] blocked= (Object[])friendMap.get("blocked");
    		
    		Set<Integer> friendSet	= new TreeSet<Integer>();
    		int i;
    		for (i=0; i < friends.length; ++i)
    			friendSet.add((Integer)friends[i]);
    		Set<Integer> fanSet	= new TreeSet<Integer>();
    		for (i=0; i < fans.length; ++i)
    			fanSet.add((Integer)fans[i]);
    		Set<Integer> blockedSet	= new TreeSet<Integer>();
    		for (i=0; i < blocked.length; ++i)
    			blockedSet.add((Integer)blocked[i]);
    		
    		// The sorted union gives each id one entry in ascending order; online_status is read
    		// by that same index.
    		SortedSet<Integer> fansOrFriendsOrBlocked = new TreeSet<Integer>();
    		fansOrFriendsOrBlocked.addAll(friendSet);
    		fansOrFriendsOrBlocked.addAll(fanSet);
    		fansOrFriendsOrBlocked.addAll(blockedSet);
    		ArrayList<Integer> friendArray = new ArrayList<Integer>();
    		friendArray.addAll(fansOrFriendsOrBlocked);
    		
    		Object[] recentChats = (Object[])resultMap.get("recent_chats");
    		
    		String onlineStatus = (String)resultMap.get("online_status");
    		for (i=0; i < friendArray.size(); ++i) {
    			int friendId = friendArray.get(i);
    			Log.i(TAG, "Friend id found: " + friendId);
    			// Assumes online_status has one character per id in sorted-union order; a shorter
    			// string throws StringIndexOutOfBoundsException.
    			boolean isOnline = (onlineStatus.charAt(i) == '1');
    			boolean isFriend = friendSet.contains(friendId);
    			boolean isFan    = fanSet.contains(friendId);
    			boolean isBlocked= blockedSet.contains(friendId);
    			Util.m_saveData.addFriend(friendId, isFriend, isFan, isBlocked, isOnline);
    		}
    		
    		// The chats are read back from the database, so the friends above must be written first.
    		while (!Util.m_saveData.friendDataDone())
    			Thread.yield();
    		Util.m_saveData.clearChats();
    		for (i=0; i < recentChats.length; ++i) {
    			// Ids may arrive as any type, so they are parsed from their text form; non-numeric
    			// text throws NumberFormatException.
    			int friendId = Integer.parseInt(recentChats[i].toString());
    			Log.i(TAG, "Chat id found: " + friendId);
    			Util.m_saveData.addChat(Util.m_saveData.getFriendById(friendId));
    		}
    		
    		// Now remove any friends that are in the databases, but not in the friend list.
    		// TODO: is this the right semantic?
    		Integer[] friendIds = Util.m_saveData.getFriendIds();
    		for (i = 0; i < friendIds.length; ++i) {
    			// Stored entries absent from all three lists are deleted, so the store mirrors the
    			// server.
    			if (!fansOrFriendsOrBlocked.contains(friendIds[i]))
    				Util.m_saveData.removeFriend(friendIds[i]);
    		}

    		// Set before the per-friend refresh, so listeners can show the list while details are
    		// still loading.
    		m_friendsLoaded = true;
    		updateEachFriend(sm);
    	}
    }
}
