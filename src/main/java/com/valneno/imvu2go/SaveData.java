/*
 * Stores the app's local state: a SQLite key/value settings table, a table of per-user records,
 * and in-memory chat rooms, a chat list and feed entries. Settings calls and all reads run on the
 * caller's thread. Every write to the user table is wrapped in a DatabaseCommit, appended to a
 * queue and signalled through a semaphore to a background thread that the constructor starts. That
 * thread applies the writes one at a time in queue order, so a read made right after a write may
 * not see it until friendDataDone reports an empty queue. The chat room maps and the chat list are
 * static, so all instances share them.
 */
package com.valneno.imvu2go;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class SaveData {
	
	private static final String TAG = "imvu2go.SaveData";
	
	private static final String KEY_VALUE_TABLE = "settings";
	private static final String KEY_KEY = "key";
	private static final String KEY_VALUE = "value";
	
	private static final String FRIENDS_TABLE = "friends";
	private static final String FRIEND_ID = "id";
	private static final String FRIEND_AVATAR = "avatar";
	private static final String FRIEND_ONLINE = "is_online";
	private static final String FRIEND_FRIEND = "is_friend";
	private static final String FRIEND_FAN = "is_fan";
	private static final String FRIEND_BLOCKED = "is_blocked";
	private static final String FRIEND_BIRTHDAY = "birthday";
	private static final String FRIEND_AGE = "age";
	private static final String FRIEND_GENDER = "gender";
	private static final String FRIEND_URL = "url";
	private static final String FRIEND_URL_SMALL = "url_small";
	private static final String FRIEND_FLAGS = "flags";
	private static final String FRIEND_LAST_UPDATE = "last_update";
	/**
	 * Bits packed into the flags column; for example vip plus guest stores 0x01 | 0x08 = 9.
	 */
	private static final int FRIEND_FLAG_VIP = 0x01;
	private static final int FRIEND_FLAG_AP  = 0x02;
	private static final int FRIEND_FLAG_TRY = 0x04;
	private static final int FRIEND_FLAG_GUEST = 0x08;
	/**
	 * Raising this number makes onUpgrade drop both tables and recreate them empty.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String KEY_VALUE_TABLE_CREATE =
		"CREATE TABLE if not exists " + KEY_VALUE_TABLE + " (" +
			KEY_KEY + " varchar(30) PRIMARY KEY," +
			KEY_VALUE + " varchar(30) " + 
		");";
	
	private static final String FRIEND_TABLE_CREATE =
		"CREATE TABLE if not exists " + FRIENDS_TABLE + " ("
		+ FRIEND_ID + " INTEGER PRIMARY KEY,"
		+ FRIEND_AVATAR + " TEXT collate nocase,"
		+ FRIEND_URL + " TEXT,"
		+ FRIEND_URL_SMALL + " TEXT,"
		+ FRIEND_GENDER + " TEXT,"
		+ FRIEND_BIRTHDAY + " TEXT,"
		+ FRIEND_LAST_UPDATE + " TEXT,"
		+ FRIEND_AGE + " INTEGER,"
		+ FRIEND_FLAGS + " INTEGER,"
		+ FRIEND_ONLINE + " BOOLEAN,"
		+ FRIEND_FRIEND + " BOOLEAN,"
		+ FRIEND_FAN + " BOOLEAN,"
		+ FRIEND_BLOCKED + " BOOLEAN " 
		+ ");";
	
	/**
	 * Indexes the name column without case, matching the column's nocase collation, which LIKE
	 * lookups in getFriendsLike search.
	 */
	private static final String FRIEND_INDEX_CREATE =
		"CREATE INDEX friends_index on " + FRIENDS_TABLE + " (" 
			+ FRIEND_AVATAR + " collate nocase" + " );";
	
	private static final String DATABASE_NAME = "save";
	
	private SQLiteDatabase m_database;
	private DatabaseHelper m_dbHelper;
	private DatabaseCommitThread m_dbThread = null;
	
	/**
	 * The sole consumer of m_commitQueue. Each permit from m_commitSemaphore pairs with one queued
	 * entry, and interrupting the thread ends the loop.
	 */
	class DatabaseCommitThread extends Thread {
		public void run() {
			while ( true ) {
				try {
					m_commitSemaphore.acquire();
				} catch ( InterruptedException e ) {
					break;
				}
				
				DatabaseCommit dc = null;
				synchronized ( m_commitQueue ) {
					// Peek rather than poll keeps the entry counted as pending while it is
					// written.
					dc = m_commitQueue.peek();
				}
				if ( dc != null ) {
					if ( dc.delete ) {
						try {
							m_database.delete(FRIENDS_TABLE, FRIEND_ID + "=" + dc.id, null);
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					} else {						
						try {
							// Upsert: an update if a row with this id exists, otherwise an insert,
							// so partial ContentValues from the setters only touch the columns
							// they carry.
							Cursor result = m_database.query(
									FRIENDS_TABLE,
									idOnly,
									FRIEND_ID + "=" + dc.id,
									null, null, null, null, "1");
							if ( result != null && result.getCount() == 1 ) {
								m_database.update(FRIENDS_TABLE, dc.cv, FRIEND_ID + "=" + dc.id, null);
							} else {
								m_database.insert(FRIENDS_TABLE, null, dc.cv);
							}
							result.close();
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
				// Taken off the queue only once written, so friendDataDone means the table is current.
				synchronized ( m_commitQueue ) {
					m_commitQueue.poll();
				}
			}
		}
	}
	
	/**
	 * Used only by onUpgrade, which then recreates the schema through onCreate.
	 */
	private static void clearDatabase ( SQLiteDatabase database )
	{
		database.execSQL("DROP TABLE IF EXISTS " + KEY_VALUE_TABLE );
		database.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE );
	}
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper ( Context context ) {
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
		}
		
		@Override
		public void onCreate( SQLiteDatabase db )
		{
			Log.w(TAG, KEY_VALUE_TABLE_CREATE);
			db.execSQL(KEY_VALUE_TABLE_CREATE);
			db.execSQL(FRIEND_TABLE_CREATE);
			db.execSQL(FRIEND_INDEX_CREATE);
		}
		
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			SaveData.clearDatabase(db);
			onCreate(db);		
		}
	}
	
	String[] m_valueColumn = { KEY_VALUE };
	
	/**
	 * Opens the database and checks its integrity where the API allows it (Honeycomb and later).
	 * On any failure it deletes the file and reopens it empty; a second failure propagates. Each
	 * instance starts its own commit thread.
	 */
	public SaveData ( Context context )
	{
		m_dbHelper = new DatabaseHelper( context );
		try {
			m_database = m_dbHelper.getWritableDatabase();
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				if ( !m_database.isDatabaseIntegrityOk() ) {
					throw new RuntimeException("bad database");
				}
			}
		} catch ( Exception e ) {
			m_dbHelper.close();
			context.deleteDatabase( DATABASE_NAME );
			m_database = m_dbHelper.getWritableDatabase();
		}
		m_dbThread = new DatabaseCommitThread();
		m_dbThread.start();
	}
	
	/**
	 * Parameterized lookup. It returns null when the key is absent, when the stored value is null,
	 * or when the query throws, because the exception is only printed.
	 */
	public synchronized String get ( String key )
	{
		Cursor result = null;
		String returnedValue = null;
		try {
			result = m_database.query(
				KEY_VALUE_TABLE,
				m_valueColumn,
				KEY_KEY + "=?",
				new String[] { key },
				null, null, null);

			result.moveToFirst();
			
			if ( result.getCount() == 1 && result.getColumnCount() == 1 && !result.isNull(0) ) {
				returnedValue = result.getString(0);
			}
			else {
				returnedValue = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( result != null ) {
				result.close();
			}
		}
		
		return returnedValue;
	}
	
	/**
	 * A stored null also yields defaultValue, since get cannot tell it apart from a missing key.
	 */
	public String get ( String key, String defaultValue )
	{
		String returnedValue = get ( key );
		if ( returnedValue == null ) {
			return defaultValue;
		} else {
			return returnedValue;
		}
	}
	
	public synchronized void set ( String key, String value )
	{
		ContentValues cv = new ContentValues();
		cv.put( KEY_KEY, key );
		cv.put( KEY_VALUE, value );
		// CONFLICT_REPLACE on the key primary key overwrites an existing value instead of failing.
		m_database.insertWithOnConflict(KEY_VALUE_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * One pending write to the user table. When delete is set, cv is left null and only id is
	 * used.
	 */
	class DatabaseCommit {
		int id;
		boolean delete = false;
		ContentValues cv;
	}
	private Semaphore m_commitSemaphore = new Semaphore(0);
	private Queue<DatabaseCommit> m_commitQueue = new LinkedList<DatabaseCommit>();
	
	public void removeFriend ( int id ) {
		DatabaseCommit dc = new DatabaseCommit();
		dc.id = id;
		dc.delete = true;
		synchronized ( m_commitQueue ) {
			// The entry is queued before release so that a permit never reaches the thread ahead
			// of its entry. The reverse order could let the thread peek an empty queue and leave
			// the new entry waiting for a later permit.
			m_commitQueue.add( dc );
		}
		m_commitSemaphore.release();
	}
	
	private void commitFriend ( int id, ContentValues cv ) {
		DatabaseCommit dc = new DatabaseCommit();
		dc.id = id;
		dc.cv = cv;
		synchronized ( m_commitQueue ) {
			m_commitQueue.add( dc );
		}
		m_commitSemaphore.release();
	}
	
	/**
	 * True once the writer has written every queued entry.
	 */
	public boolean friendDataDone () {
		synchronized ( m_commitQueue ) {
			return m_commitQueue.isEmpty();
		}
	}
	
	public void addFriend ( int id, boolean isFriend, boolean isFan, boolean isBlocked, boolean isOnline ) {
		ContentValues cv = new ContentValues();
		cv.put( FRIEND_ID, id );
		// Booleans are stored as 1 and 0 so that the "=1" and "=0" filters in getFriends match.
		cv.put( FRIEND_FRIEND, isFriend ? 1 : 0 );
		cv.put( FRIEND_FAN, isFan ? 1 : 0 );
		cv.put( FRIEND_BLOCKED, isBlocked ? 1 : 0 );
		cv.put( FRIEND_ONLINE, isOnline ? 1 : 0 );
		commitFriend( id, cv );
	}
	
	/**
	 * Static, so these maps outlive any one SaveData. m_chatRoomsByUser maps a user id to the room
	 * that user is in.
	 */
	private static SparseArray<ChatRoom> m_chatRooms = new SparseArray<ChatRoom>();
	private static SparseArray<ChatRoom> m_chatRoomsByUser = new SparseArray<ChatRoom>();
	private static ArrayList<Friend> m_chats = new ArrayList<Friend>();
	/**
	 * Holds -1 until setActiveChatRoom is called.
	 */
	int m_activeRoom = -1;
	
	
	public synchronized void clearChats () {
		synchronized( m_chats ) {
			m_chats.clear();
		}
		synchronized ( m_chatRooms ) {
			m_chatRooms.clear();
			m_chatRoomsByUser.clear();
		}
	}
	
	public synchronized void addChat ( Friend chat )
	{
		synchronized ( m_chats ) {
			if ( chat != null ) {
				m_chats.add( chat );
			}
		}
	}

	/**
	 * Returns the shared list itself, so callers see, and can change, later additions.
	 */
	public synchronized ArrayList<Friend> getChats ()
	{
		return m_chats;
	}
	
	/**
	 * Gets or creates a room. A missing id creates a room with that roomId and stores it under the
	 * same lock, so concurrent callers receive the same object.
	 */
	public ChatRoom getChatRoom ( int id ) {
		ChatRoom result;
		
		synchronized ( m_chatRooms ) {
			result = m_chatRooms.get(id);
			if ( result != null ) {
				return result;
			}
			result = new ChatRoom();
			result.roomId = id;
			m_chatRooms.put( id, result );
		}
		return result;
	}
	
	/**
	 * Clears the by-user entries for the partner and every participant before it drops the room,
	 * so getChatRoomByUser does not return a removed room.
	 */
	public void removeChatRoom ( int id ) {
		synchronized ( m_chatRooms ) {
			ChatRoom result = m_chatRooms.get(id);
			if ( result != null ) {
				m_chatRoomsByUser.delete(result.partnerId);
				for ( int user : result.participants ) {
					m_chatRoomsByUser.delete(user);
				}
			}
			m_chatRooms.remove(id);
		}
	}
	
	public int getChatRoomCount () {
		return m_chatRooms.size();
	}
	
	/**
	 * index runs from 0 to getChatRoomCount() - 1. SparseArray keeps its keys sorted, so rooms
	 * come back in ascending room-id order.
	 */
	public ChatRoom getChatRoomAt (int index) {
		return m_chatRooms.valueAt(index);
	}
	
	public void setPartnerRoom ( ChatRoom room )
	{
		m_chatRoomsByUser.put(room.partnerId, room);
	}
	
	public ChatRoom getChatRoomByUser ( int id ) {
		return m_chatRoomsByUser.get(id);
	}
	
	public int getActiveChatRoom ()
	{
		return m_activeRoom;
	}
	
	public void setActiveChatRoom ( int id )
	{
		synchronized ( m_chatRooms ) {
			m_activeRoom = id;
		}
	}
	
	public void setFriendBlocked ( int id, boolean isBlocked ) {
		ContentValues cv = new ContentValues();
		// Blocking also clears is_friend, and unblocking sets it back to 1. A blocked user
		// therefore drops out of the is_friend=1 listings.
		cv.put( FRIEND_FRIEND, isBlocked ? 0 : 1 );
		cv.put( FRIEND_BLOCKED, isBlocked ? 1 : 0 );
		commitFriend( id, cv );
	}
	
	public void setFriendAccepted ( int id )
	{
		ContentValues cv = new ContentValues();
		cv.put( FRIEND_FRIEND, 1 );
		commitFriend(id, cv);
	}
	
	public void setFriendData (
		int id, 
		String name,
		String avatarUrl,
		String smallAvatarUrl,
		boolean vip, 
		boolean ap, 
		boolean tryIt, 
		boolean guest,
		String birthday, 
		Integer age, 
		String gender )
	{
		int flags = 0;
		
		if ( vip ) {
			flags |= FRIEND_FLAG_VIP; 
		}
		if ( ap ) {
			flags |= FRIEND_FLAG_AP;
		}
		if ( tryIt ) {
			flags |= FRIEND_FLAG_TRY;
		}
		if ( guest ) {
			flags |= FRIEND_FLAG_GUEST;
		}
		
		Util.m_cache.refreshBitmap( avatarUrl );
		Util.m_cache.refreshBitmap( smallAvatarUrl );
		
		// Null arguments are left out of cv, so the upsert keeps whatever those columns already
		// hold. The name and last_update columns change only together.
		ContentValues cv = new ContentValues();
		cv.put( FRIEND_ID, id );
		if ( name != null ) {
			// Epoch milliseconds go into a TEXT column; getFriendFromCursor parses them back with
			// Long.parseLong.
			cv.put( FRIEND_LAST_UPDATE, System.currentTimeMillis() );
			cv.put( FRIEND_AVATAR, name );
		}
		cv.put( FRIEND_FLAGS, flags );
		if ( age != null ) {
			cv.put( FRIEND_AGE, age );
		}
		if ( gender != null ) {
			cv.put( FRIEND_GENDER, gender );
		}
		if ( birthday != null ) {
			cv.put( FRIEND_BIRTHDAY, birthday );
		}
		if ( avatarUrl != null ) {
			cv.put( FRIEND_URL, avatarUrl );
		}
		if ( smallAvatarUrl != null ) {
			cv.put( FRIEND_URL_SMALL, smallAvatarUrl );
		}
		commitFriend( id, cv );
	}
	
	public void setFriendOnline ( int id, boolean isOnline ) {
		ContentValues cv = new ContentValues();
		cv.put( FRIEND_ID, id );
		cv.put( FRIEND_ONLINE, isOnline ? 1 : 0 );
		commitFriend( id, cv );
	}
	
	static final String[] idOnly = { FRIEND_ID };
	
	/**
	 * Reads every row's id in table order. The array length equals the cursor's row count.
	 */
	synchronized Integer[] getFriendIds () {
		Cursor result = m_database.query(
			FRIENDS_TABLE,
			idOnly,
			null, null, null, null, null, null );
		result.moveToFirst();
		int idColumn = result.getColumnIndex(FRIEND_ID);
		int numFriends = result.getCount();
		Integer[] friends = new Integer[ numFriends ];
		for ( int i = 0; i < numFriends; ++i ) {
			friends[i] = result.getInt(idColumn);
			result.moveToNext();
		}
		result.close();
		return friends;
	}
	
	/**
	 * Reads one full row. When there is no row, or the query throws, it returns a Friend carrying
	 * only userId and queues an insert of a bare row with that id.
	 */
	synchronized Friend getFriendById ( int id ) {
		Friend resultFriend = null;
		Cursor result = null;
		
		try {
			result = m_database.query(
				FRIENDS_TABLE,
				null,
				FRIEND_ID + "=" + id,
				null, null, null, null, "1" );
			if ( result != null && result.getCount() == 1 ) {
				result.moveToFirst();
				FriendColumnInfo fci = new FriendColumnInfo(result);
				resultFriend = getFriendFromCursor( result, fci );
			}
		} catch ( SQLiteException e ) {
			e.printStackTrace();
		} finally {
			if ( result != null ) {
				result.close();
			}
		}
		
		
		// Creating the row now lets later partial updates such as setFriendOnline take the update
		// branch in the commit thread.
		if ( resultFriend == null ) {
			resultFriend = new Friend();
			resultFriend.userId = id;
			ContentValues cv = new ContentValues();
			cv.put( FRIEND_ID, id );
			commitFriend( id, cv );
		}
		return resultFriend;
	}
	
	/**
	 * Looks up column indices once per cursor, so a loop over many rows avoids one getColumnIndex
	 * call per field per row.
	 */
	private class FriendColumnInfo {
		FriendColumnInfo ( Cursor result ) {
			idColumn = result.getColumnIndex(FRIEND_ID);
			nameColumn = result.getColumnIndex(FRIEND_AVATAR);
			onlineColumn = result.getColumnIndex(FRIEND_ONLINE);
			flagColumn = result.getColumnIndex(FRIEND_FLAGS);
			birthdayColumn = result.getColumnIndex(FRIEND_BIRTHDAY);
			ageColumn = result.getColumnIndex(FRIEND_AGE);
			genderColumn = result.getColumnIndex(FRIEND_GENDER);
			urlColumn = result.getColumnIndex(FRIEND_URL);
			smallUrlColumn = result.getColumnIndex(FRIEND_URL_SMALL);
			blockedColumn = result.getColumnIndex(FRIEND_BLOCKED);
			lastUpdateColumn = result.getColumnIndex(FRIEND_LAST_UPDATE);
		}
		public int idColumn;
		public int nameColumn;
		public int onlineColumn;
		public int flagColumn;
		public int birthdayColumn;
		public int ageColumn;
		public int genderColumn;
		public int urlColumn;
		public int smallUrlColumn;
		public int blockedColumn;
		public int lastUpdateColumn;
	}
	
	/**
	 * Builds a Friend from the cursor's current row. Integer columns become booleans through != 0,
	 * and the three flag bits are tested with masks. A last_update value that cannot be parsed
	 * becomes 0, while a null one leaves the field unset. The is_friend index is looked up on
	 * every call because FriendColumnInfo does not hold it.
	 */
	private Friend getFriendFromCursor ( Cursor result, FriendColumnInfo fci )
	{
		Friend friend = new Friend();
		
		friend.userId = result.getInt(fci.idColumn);
		friend.name = result.getString(fci.nameColumn);
		friend.isOnline = result.getInt(fci.onlineColumn) != 0;
		friend.age = result.getInt(fci.ageColumn);
		
		int flags = result.getInt(fci.flagColumn);
		friend.hasAP = (flags & FRIEND_FLAG_AP) == FRIEND_FLAG_AP;
		friend.hasTryIt = (flags & FRIEND_FLAG_TRY) == FRIEND_FLAG_TRY;
		friend.hasVIP  = (flags& FRIEND_FLAG_VIP) == FRIEND_FLAG_VIP;
		
		friend.birthday = Util.parseDate(result.getString(fci.birthdayColumn));
		friend.gender = result.getString(fci.genderColumn);
		friend.imageURL = result.getString(fci.urlColumn);
		friend.smallImageURL = result.getString(fci.smallUrlColumn);
		String lastUpdate = result.getString(fci.lastUpdateColumn);
		if ( lastUpdate != null ) {
			try {
				friend.lastUpdate = Long.parseLong( lastUpdate );
			} catch ( Exception e ) {
				friend.lastUpdate = 0;
			}
		}
		
		friend.isBlocked = result.getInt(fci.blockedColumn) != 0;
		friend.isFriend = result.getInt(result.getColumnIndex(FRIEND_FRIEND)) != 0;
		return friend;
	}
	
	synchronized Friend[] getFriends ( Friend.EWhichFriends which, boolean includeBlocked )
	{
		// Filters are built by string concatenation. For example, ONLINE_FRIENDS without blocked
		// users gives "is_friend=1  AND is_online=1 AND is_blocked=0", and FRIEND_REQUESTS gives
		// "is_friend=0 AND is_fan=1 AND is_blocked=0".
		String whereStatement = FRIEND_FRIEND + "=1 ";
		String extraStatement = "";
		
		switch ( which ) {
		case ONLINE_FRIENDS:
			extraStatement = " AND " + FRIEND_ONLINE + "=1";
			break;
		case OFFLINE_FRIENDS:
			extraStatement = " AND " + FRIEND_ONLINE + "=0";
			break;
		// Blocked listing clears the base filter and forces includeBlocked, so the filter is only
		// the blocked condition.
		case BLOCKED_FRIENDS:
			whereStatement = "";
			extraStatement = FRIEND_BLOCKED + "=1";
			includeBlocked = true;
			break;
		case FRIEND_REQUESTS:
			whereStatement = FRIEND_FRIEND + "=0 AND " + FRIEND_FAN + "=1";
			break;
		}
		
		// When blocked users are included in the full listing, the base filter is dropped, so it
		// holds every stored user; the other listings keep their own filter.
		if ( !includeBlocked ) {
			extraStatement = extraStatement + " AND " + FRIEND_BLOCKED + "=0";
		} else if ( which == Friend.EWhichFriends.ALL_FRIENDS ) {
			whereStatement = "";
		}
		
		// When both parts end up empty (ALL_FRIENDS with blocked users included), the selection is
		// "" and the query returns the whole table.
		Cursor result = m_database.query(
			FRIENDS_TABLE,
			null,
			whereStatement + extraStatement,
			null, null, null, null, null);
		
		result.moveToFirst();
		FriendColumnInfo fci = new FriendColumnInfo(result);
		int curFriend = 0;
		int numFriends = result.getCount();
		Friend[] friends = new Friend[ numFriends ];
		for ( int i = 0; i < numFriends; ++i ) {
			friends[curFriend] = getFriendFromCursor(result, fci);
			if ( friends[curFriend] != null ) {
				++curFriend;
			}
			result.moveToNext();
		}
		result.close();
		return friends;
	}


	static final String[] autoCompleteFields = {
		FRIEND_ID,
		FRIEND_AVATAR,
		FRIEND_URL_SMALL,
		FRIEND_FLAGS
	};
	
	/**
	 * Autocomplete search: a substring LIKE on the name, limited to 12 rows, that fills only id,
	 * name, small image URL and the flag booleans.
	 */
	public Friend[] getFriendsLike ( CharSequence match )
	{
		// The text is bound as a parameter but still parsed as a LIKE pattern, so '%' and '_' in
		// match act as wildcards.
		String query = "%" + match + "%";
		Cursor result = m_database.query(
			FRIENDS_TABLE,
			autoCompleteFields,
			FRIEND_AVATAR + " LIKE ?",
			new String[] { query },
			null, null, null,
			"12");
		
		result.moveToFirst();
		
		int idColumn = result.getColumnIndex(FRIEND_ID);
		int nameColumn = result.getColumnIndex(FRIEND_AVATAR);
		int flagColumn = result.getColumnIndex(FRIEND_FLAGS);
		int smallUrlColumn = result.getColumnIndex(FRIEND_URL_SMALL);
		int numFriends = result.getCount();
		
		// Retries on the text after the first underscore. For example, "ab_cd" with no hits
		// retries with "cd". A trailing underscore, as in "ab_" or "_", returns null, while zero
		// hits without an underscore return an empty array.
		if ( numFriends == 0 && query.contains("_") ) {
			// nothing found, but has a '_' so we may be in the middle of autocompleting
			result.close();
			String entire = match.toString();
			int under = entire.indexOf('_');
			if ( under == entire.length() - 1 ) {
				return null;
			}
			return getFriendsLike( entire.subSequence(under + 1, entire.length()) );
		}
		
		Friend[] friends = new Friend[ numFriends ];
		for ( int i = 0; i < numFriends; ++i ) {
			int flags = result.getInt(flagColumn);
			friends[i] = new Friend();
			friends[i].userId = result.getInt(idColumn);
			friends[i].name = result.getString(nameColumn);
			friends[i].hasAP = (flags & FRIEND_FLAG_AP) == FRIEND_FLAG_AP;
			friends[i].hasTryIt = (flags & FRIEND_FLAG_TRY) == FRIEND_FLAG_TRY;
			friends[i].hasVIP = (flags& FRIEND_FLAG_VIP) == FRIEND_FLAG_VIP;
			friends[i].smallImageURL = result.getString(smallUrlColumn);
			result.moveToNext();
		}
		
		result.close();
		return friends;
	}
	
	private CopyOnWriteArrayList<DOCEntry> m_docEntries = new CopyOnWriteArrayList<DOCEntry>();
	
	public CopyOnWriteArrayList<DOCEntry> getDOCEntries ()
	{
		return m_docEntries;
	}
	
	private CopyOnWriteArrayList<PulseEntry> m_pulseEntries = 
		new CopyOnWriteArrayList<PulseEntry>();
	/**
	 * Indexes the same PulseEntry objects as m_pulseEntries, keyed by threadId, so havePulse and
	 * getPulse avoid scanning the list.
	 */
	private Map<String,PulseEntry> m_pulseMap = new HashMap<String,PulseEntry>();
	
	public CopyOnWriteArrayList<PulseEntry> getPulseEntries ()
	{
		return m_pulseEntries;
	}
	
	public PulseEntry getPulse( String pulse )
	{
		synchronized ( m_pulseMap ) {
			return m_pulseMap.get(pulse);
		}
	}
	
	public boolean havePulse( String pulse ) {
		synchronized ( m_pulseMap ) {
			return m_pulseMap.containsKey(pulse);
		}
	}
	
	/**
	 * A repeated threadId replaces the map entry, but the list keeps both objects. Callers can
	 * check havePulse before adding.
	 */
	public void addPulse( PulseEntry pulse )
	{
		m_pulseEntries.add(pulse);
		synchronized ( m_pulseMap ) {
			m_pulseMap.put(pulse.threadId, pulse);
		}
	}
	
	/**
	 * Clears the list and then the map. Readers between the two calls can see a map entry whose
	 * object is no longer in the list.
	 */
	public void clearPulses ()
	{
		m_pulseEntries.clear();
		synchronized ( m_pulseMap ) {
			m_pulseMap.clear();
		}
	}
	
}
