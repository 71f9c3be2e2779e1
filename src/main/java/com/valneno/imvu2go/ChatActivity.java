/*
 * Shows a user's chat rooms as a list and each room's chat log, and starts, resumes or answers
 * chats. ChatListFragment turns the rooms kept in Util.m_saveData into rows, with a synthetic "new
 * chat" row at index 0. Picking a row either swaps a ChatLogFragment into the details frame (dual
 * pane) or starts ChatLogActivity (single pane). Intent extras handled by ChatActivity either
 * answer a pending invite or open a room, queueing an invite through ServerManager when the room
 * is not yet negotiated. ChatLogFragment registers server listeners for messages, roster changes,
 * departures and keepalive, and polls the invite until it is accepted, declined or a minute
 * passes; the static fields below are shared across these classes.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ChatActivity extends IMVUFragmentActivity {
	private static final String TAG = "IMVU2Go.ChatActivity";

	/**
	 * Row position last clicked in the chat list, written by onListItemClick.
	 */
	static int m_activeMessageIndex = 0; 
	public static Gift m_attachedGift = null;
	/**
	 * Application context captured in onCreate; addUserToChat resolves strings through it, so it
	 * must be set before any join announcement is added.
	 */
	public static Context m_appContext = null;
	private static LinearLayout m_chatEntryHolder = null;
	/**
	 * Shared chat entry views, assigned by ChatActivity.onCreate in dual pane and reassigned each
	 * time a ChatLogFragment creates its view or resumes, so they point at the most recently
	 * attached activity's widgets.
	 */
	static EditText m_chatEntry = null;
	/**
	 * Progress dialog shown while an invite is pending; it is dismissed and nulled both before a
	 * new invite starts and when the invite result arrives.
	 */
	private static ProgressDialog m_progressDialog = null;

	public static class ChatListFragment extends SherlockListFragment
	{
		protected static final String TAG = "IMVU2Go.Message.ChatList";
		// whether this is a dual pane layout
		boolean mDualPane;
		/**
		 * Selected row, where 0 is the "new chat" row; it is saved under "curChoice" and restored
		 * in onActivityCreated.
		 */
		int mCurCheckPosition = 0;

		protected ServerManager m_serverManager;
		Resources m_r;
		MessageAdapter m_messageAdapter = null;
		
		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			m_serverManager = ServerManager.getInstance(this.getActivity());
			m_r = getActivity().getResources();
			m_messageAdapter = new MessageAdapter(getActivity());			
		}

		/**
		 * Row to open on the next onResume, set by handleExtras; 0 means nothing is pending.
		 */
		private int m_showOnCreate = 0;
		public void setShowOnCreate(int i)
		{
			m_showOnCreate = i;
		}
		
		/**
		 * Rebuilds the rows before attaching the adapter, then opens the pending row once
		 * (clearing it) or, in dual pane, re-shows the current selection so the details frame
		 * matches the list.
		 */
		@Override public void onResume()
		{			
			super.onResume();
			updateChats();
			                      
			setListAdapter(m_messageAdapter);
			refreshMessages();

			if(m_showOnCreate != 0)
			{
				showDetails(m_showOnCreate);
				m_showOnCreate = 0;
			}
			else
			{
				if (mDualPane) {
					// Make sure our UI is in the correct state.
					showDetails(mCurCheckPosition);
				}
			}
		}

		/**
		 * Adds a room for the partner only when the partner is a known friend, rebuilds the rows
		 * and opens the last one, count minus one; with three listed rooms plus the new-chat row
		 * that is index 3. The last row is opened even when the friend lookup fails.
		 */
		public void addChat(ChatRoom result)
		{
			// make a friend / chat log
			Friend f = Util.m_saveData.getFriendById(result.partnerId);
			if(f != null)
			{
				Util.m_saveData.addChat(f);
			}
			else
			{
				Log.e(TAG, "Error: Couldn't find " + result.partnerId);
			}

			updateChats();

			showDetails(m_messageAdapter.getCount() - 1);
		}
		
		@Override
		public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) 
		{
			super.onCreateOptionsMenu(menu, inflater);
		}

		/**
		 * Row 0 is always the synthetic new-chat entry, followed by one row per saved room whose
		 * partner is a known friend. Rooms without a friend are skipped, so row i+1 is saved room
		 * i only while no earlier room was skipped.
		 */
		public void updateChats()
		{
			int rooms = Util.m_saveData.getChatRoomCount();

			ArrayList<Message> messages = new ArrayList<Message>();

			Message newChat = new Message();
			newChat.newChat = true;
			newChat.name = m_r.getString(R.string.new_chat);
			messages.add(newChat);
			
			for(int i = 0; i < rooms; i ++)
			{
				Message m = new Message();
				ChatRoom r = Util.m_saveData.getChatRoomAt(i);
				Friend f = Util.m_saveData.getFriendById(r.partnerId);
				if(f == null)
				{
					Log.e(TAG, "Failed to find friend in chat room! Partner ID: " + r.partnerId);
					continue;
				}
				
				
				m.isOnline = f.isOnline;
				m.iconURL = f.imageURL;
				m.name = f.name;
				m.senderId = r.partnerId;
				m.hasVip = f.hasVIP;
				m.messageId = r.roomId;

				messages.add(m);				
			}			

			// The old selection is read before setMessages replaces the list, so it still refers
			// to the previous rows.
			Message oldSelection = m_messageAdapter.getMessage(mCurCheckPosition);
			m_messageAdapter.setMessages(messages);

			// no old selection when newly entering
			if(mDualPane && oldSelection != null)
			{
				// try to preserve the old selection when things resort, etc.
				for(int i = 1; i < messages.size(); i ++)
				{
					Message newSelection = messages.get(i);
					if(oldSelection.senderId == newSelection.senderId)
					{
						showDetails(i);
						break;
					}
				}
			}
			
			// When the list shrank under the selection the new-chat row is selected, e.g. position
			// 4 with only three rows becomes 0.
			if(mCurCheckPosition >= messages.size())
				mCurCheckPosition = 0;
		}

		public void refreshMessages()
		{			
		}
		
		@Override public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			((IMVUFragmentActivity) getActivity()).m_showSlideMenu = true;
			// Dual pane is decided by whether the layout has a details frame; single-choice mode
			// lets the list highlight the row shown beside it.
			mDualPane = ChatActivity.queryDetailsFrame(getActivity());
			if (savedInstanceState != null) {
				// Restore last state for checked position.
				mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			}

			if (mDualPane) {
				// In dual-pane mode, the list view highlights the selected item.
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
		}

		@Override public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean handled = false;
			int id = item.getItemId();
			if(id == R.id.refresh)
			{
				refreshMessages();

				handled = true;
			}
			else
			{				
				handled = super.onOptionsItemSelected(item);
			}
			
			return handled;
		}

		/**
		 * Prefers external cache storage and falls back to internal cache when getExternalCacheDir
		 * returns null, which happens when external storage is unavailable.
		 */
		public File getCacheDir()
		{			
			File dir = getActivity().getExternalCacheDir();
			if(dir == null)
			{
				dir = getActivity().getCacheDir(); 
			}
			return dir;
		}

		@Override public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", mCurCheckPosition);
		}

		@Override public void onListItemClick(ListView l, View v, int position, long id)
		{
			m_activeMessageIndex = position;
			showDetails(position);
		}

		@Override public boolean onContextItemSelected(android.view.MenuItem item) 
		{				
			return super.onContextItemSelected(item);
		}

		/**
		 * Records the selection, then in dual pane replaces the details fragment only when it
		 * shows another index; otherwise it starts ChatLogActivity with "index" and "roomId"
		 * extras, which that activity passes on as the fragment's arguments.
		 */
		void showDetails(int index) {
			mCurCheckPosition = index;
			Message message = m_messageAdapter.getMessage(index);

	
			if (mDualPane) 
			{
				// We can display everything in-place with fragments, so update
				// the list to highlight the selected item and show the data.
				getListView().setItemChecked(index, true);
				
				// Check what fragment is currently shown, replace if needed.
				ChatLogFragment details = null;
				Fragment f = getFragmentManager().findFragmentById(R.id.details);
				if(f instanceof ChatLogFragment)
				{
					details = (ChatLogFragment) f; 					
				}

				// Reusing a fragment that already shows this index avoids rebuilding its view and
				// repeating its server setup; a room id of 0 leaves the argument out (see
				// newInstance), so the fragment opens without a room.
				if(details == null || details.getShownIndex() != index) 
				{
					int roomId = 0;
					if(message != null)
					{
						roomId = message.messageId;
					}
				        	        	
					// Make new fragment to show this selection.
					details = ChatLogFragment.newInstance(index, roomId);

					// Execute a transaction, replacing any existing
					// fragment with this one inside the frame.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
		        	ft.replace(R.id.details, details);
		        	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		        	ft.commit();
		        }
			} 
			else 
			{
				// We need to launch a new activity to display
				// the chat log of the selected item.
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChatLogActivity.class);
				intent.putExtra("index", index);
				// Without a message for the index, -1 is sent as the room id.
				int roomId = -1;
				
				if(message != null) 
					roomId = message.messageId;
				
				intent.putExtra("roomId", roomId);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Dual-pane send button handler: takes the text from the shared entry box, clears it and
	 * forwards it to the fragment in the details frame, which ignores empty text.
	 */
	public void sendChat(View v) 
	{
		String chatText = m_chatEntry.getText().toString();
		m_chatEntry.setText("");
		
		ChatLogFragment clog = (ChatLogFragment) getSupportFragmentManager().findFragmentById(R.id.details);
		clog.sendChat(chatText);
	}
	
	/**
	 * Returns true for the invite path and for the resume-existing-room path, otherwise false.
	 */
	private boolean handleExtras(Bundle extras)
	{
		boolean handled = false;

		// Invite path: the invite, chat and friend name are passed to InviteListener; any
		// exception is reported through Util.onError rather than crashing the activity.
		if(extras.containsKey("inviteId"))
		{
			handled = true;
			
			try
			{
				// an invite while i was idle
				int inviteId  = extras.getInt("inviteId");
				final int chatId    = extras.getInt("chatId");
				final String friendName = extras.getString("friendName");
	
				InviteListener il = InviteListener.getInstance();
				il.respondToInvite(inviteId, chatId, friendName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Util.onError(TAG, "Invite while idle failed: " + e.getCause(), "Error Caught");
			}
		}
		else
		{
			// sender just clicked a favorite / someone here; start / resume the chat with that user
			int requestedId  = extras.getInt("chat");
	
			int roomId = extras.getInt("room", 0);
			int currentChat = extras.getInt("chatEntry", 0);
	
			Resources r = getResources();
			Util.dismiss(m_progressDialog);
			m_progressDialog = null;
	
			ChatRoom room = null;
			// A room id wins over the user lookup; the user lookup is only the fallback when no
			// room matches the id.
			if(roomId != 0)
			{
				room = Util.m_saveData.getChatRoom(roomId);
			}	
			if(room == null)
			{
			 	room = Util.m_saveData.getChatRoomByUser(requestedId);
			}
			
			// Already in a chat; make sure it's in the list and we're watching
			if(room != null && currentChat == -1)
			{
				ChatListFragment clistf = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
	
				int rooms = Util.m_saveData.getChatRoomCount();
				// Finds the room by identity and queues row i+1, since row 0 is the new-chat
				// entry; the list fragment opens it on its next onResume. If the room is not
				// found, control falls through to the invite check.
				for(int i = 0; i < rooms; i ++)
				{
					if(Util.m_saveData.getChatRoomAt(i) == room)
					{
						clistf.setShowOnCreate(i + 1);
						room.negotiated = true;
						// The room is marked negotiated, so no fresh invite is sent for it.
						return true;
					}
				}			
			}
			
			// An invite is queued both for a brand-new chat and for a known room that has not yet
			// been negotiated.
			if(room == null || room.negotiated == false)
			{
				// create a new chat room / chat window
				final ChatRoom finalRoom = room;
				m_progressDialog = ProgressDialog.show(this, r.getString(R.string.loading_title), r.getString(R.string.inviting_friend), true);
				FlurryAgent.logEvent("Chat_Invite_Sent", ServerManager.getFlurryParams());
				
				ServerManager sm = ServerManager.getInstance(this);
				sm.queueChatInvite(requestedId, new ServerManager.ServerResultListener()
				{
					@Override
					public void receiveResult(Object result, String request) 
					{
						Util.dismiss(m_progressDialog);
						m_progressDialog = null;
	
						// A String result is a server error and is treated as a lost connection;
						// null means the invite was rejected; otherwise a ChatRoom came back. For
						// a known room the user is added to its participants and the row from
						// "chatEntry" is shown; for a new one the returned room is added.
						if(result instanceof String)
						{
							Log.e("ChatResultError", result.toString());
							Util.lostConnection(ChatActivity.this);
						}
						else
						{
							ChatListFragment clistf = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
	
							if(result == null)
							{
								Util.simpleAlert(ChatActivity.this, R.string.sorry, R.string.chat_rejected_no_name, android.R.string.ok, null, null);
							}
							else
							{
								ChatRoom room = (ChatRoom) result;
	
								if(clistf != null)
								{
									if(finalRoom != null)
									{
										finalRoom.participants.add(requestedId);
										finalRoom.trackParticipants();
										clistf.updateChats();
										clistf.showDetails(currentChat); 
									}
									else
									{
										clistf.addChat(room);
									}
								}
							}
						}
					}
	
				});
			}
		}

		return handled;
	}
	
	/**
	 * If the activity is already finishing, nothing is set up.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(isFinishing())
			return;

		m_appContext = getApplicationContext();

		setContentView(R.layout.chat_layout_support);

		// updateChat skips setup when the active room equals its own room, so clearing it here
		// lets the next chat log register its listeners again.
		Util.m_saveData.setActiveChatRoom(0);

		// The entry box is looked up here only in dual pane; in single pane ChatLogFragment finds
		// it when its view is created.
		if(queryDetailsFrame(this))
		{
			m_chatEntry = (EditText) findViewById(R.id.chat_edit_text_box);
			m_chatEntryHolder = (LinearLayout) findViewById(R.id.chat_edit_text_box_holder);
		}
		
		Bundle extras = getIntent().getExtras();
		// Only extras carrying "chat" or "inviteId" are handled; the return value of handleExtras
		// is not used here.
		if(extras != null && (extras.containsKey("chat") || extras.containsKey("inviteId")))
		{			
			handleExtras(extras);
		}
	}

	/**
	 * In dual pane the rows are rebuilt and the new-chat row is shown; the incoming intent's
	 * extras are not read here.
	 */
	@Override 
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if(queryDetailsFrame(this))
		{
			ChatListFragment clistf = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
			clistf.updateChats();
			clistf.showDetails(0);
		}
	}

    /**
     * The tapped row's ChatWrapper is taken from the view tag; on confirmation the details
     * fragment sends an abuse report for it.
     */
    public void abuse(View v)
    {
    	final ChatLogAdapter.ChatWrapper cw = (ChatLogAdapter.ChatWrapper) v.getTag();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.flag_message_body)
    		   .setTitle(R.string.flag_message_title);

    	builder.setPositiveButton(R.string.flag_message, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			ChatLogFragment clf = (ChatLogFragment) getSupportFragmentManager().findFragmentById(R.id.details);
    			clf.sendAbuseReport(cw);
    			Util.dismiss(dialog);
    		}
    	});
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
    		{
    			Util.dismiss(dialog);
    		}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
	
	/**
	 * Single-pane host for one ChatLogFragment; when a details frame exists it finishes at once,
	 * because the log is shown beside the list instead.
	 */
	public static class ChatLogActivity extends IMVUFragmentActivity
	{		
		ChatLogFragment m_clf;

		@Override 
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			if(isFinishing())
				return;

			// In dual-pane mode the chat log is shown next to the list,
			// so this activity isn't needed.
			if (queryDetailsFrame(this)) {
				finish();
				return;
			}

			setContentView(R.layout.chat_log_single_pane);

			if (savedInstanceState == null) {
				// We only create the fragment once, at its initial state.
				m_clf = new ChatLogFragment();
				m_clf.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.chat_log_frame, m_clf).commit();
			}
			else 
			{
				// The fragment was restored with the activity; look it up again.
				m_clf = (ChatLogFragment) getSupportFragmentManager().findFragmentById(R.id.chat_log_frame);
			}
		}

	    /**
	     * Same confirmation flow as ChatActivity.abuse, but it uses the fragment reference held in
	     * m_clf instead of a lookup.
	     */
	    public void abuse(View v)
	    {
	    	final ChatLogAdapter.ChatWrapper cw = (ChatLogAdapter.ChatWrapper) v.getTag();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.flag_message_body)
	    		   .setTitle(R.string.flag_message_title);

	    	builder.setPositiveButton(R.string.flag_message, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int id) {
	    			m_clf.sendAbuseReport(cw);
	    			Util.dismiss(dialog);
	    		}
	    	});
	    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int id) 
	    		{
	    			Util.dismiss(dialog);
	    		}
	    	});
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    }

		/**
		 * If the fragment does not exist yet, the typed text stays in the box and a "not ready"
		 * toast is shown when an active activity is available.
		 */
		public void sendChat(View v) 
		{
			String chatText = m_chatEntry.getText().toString();
			if(m_clf != null)
			{
				m_chatEntry.setText("");
				m_clf.sendChat(chatText);				
			}
			else if(getActive() != null)
			{
				Toast.makeText(getActive(), R.string.not_ready_to_chat, Toast.LENGTH_LONG).show();
			}			
		}
	}

	public static class ChatLogFragment extends SherlockListFragment
	{		
		protected static final String TAG = "ChatActivity$ChatLogFragment";

		ChatLogAdapter m_chatLogAdapter = null;
		protected ServerManager m_serverManager;
		ChatRoom m_room = null;
		
		/**
		 * Index 0 makes the fragment show the invite screen; a room id of 0 is left out, so
		 * onCreateView loads no room.
		 */
		public static ChatLogFragment newInstance(int index, int roomId) 
		{
        	ChatLogFragment f = new ChatLogFragment();

        	// Supply index input as an argument.
        	Bundle args = new Bundle();
        	args.putInt("index", index);
        	if(roomId != 0) args.putInt("roomId", roomId);
        	
        	f.setArguments(args);
        	return f;
		}

		/**
		 * Builds one "name: text" line per event in the adapter, using Locale.US so the format
		 * does not vary; e.g. events (A, "hi") and (B, "yo") give "A: hi\nB: yo\n". The name read
		 * from the wrapper's text view is sent with the log.
		 */
		public void sendAbuseReport(ChatLogAdapter.ChatWrapper cw) 
		{
			String name = cw.avatarName.getText().toString();
			
			StringBuffer chat = new StringBuffer();
			
			for(int i = 0; i < m_chatLogAdapter.getCount(); i++) 
			{
				ChatEvent ce = (ChatEvent) m_chatLogAdapter.getItem(i);				
				chat.append(String.format(Locale.US, "%s: %s\n", ce.name, ce.text));
			}
			
			m_serverManager.flagChat(chat.toString(), name);
	    }

		/**
		 * A missing "index" argument counts as 0, the invite screen.
		 */
		public int getShownIndex()
		{
			return getArguments().getInt("index", 0);
		}
		
		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Needed so onCreateOptionsMenu runs and the chats menu with its leave item is shown.
			setHasOptionsMenu(true);

			m_serverManager = ServerManager.getInstance(this.getActivity());
		}

		@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				Bundle savedInstanceState)
		{
			// Index 0 shows the invite screen, any other index shows a chat log.
			View view = null;

			// Without a container the fragment is not placed in the layout, so no view is built
			// and null is returned.
			if (container != null)
			{
				((IMVUFragmentActivity) getActivity()).m_showSlideMenu = true;

				Bundle args = getArguments();
				
				// The room is loaded before the view branch so updateChat can register its server
				// listeners for it.
				if(args != null && args.containsKey("roomId") && args.getInt("roomId") != 0)
				{
					m_room = Util.m_saveData.getChatRoom(args.getInt("roomId"));

					// update every time i come in, to make sure i have the latest chat 
					updateChat();							
				}

				if(getShownIndex() == 0)
				{
					view = inflater.inflate(R.layout.chat_invite, null);
					
					Button newChat = (Button) view.findViewById(R.id.inviteToChat);
					newChat.setOnClickListener(new View.OnClickListener()
					{						
						@Override public void onClick(View v) 
						{
							// Start an instance of the friends activity
							Intent intent = new Intent();
							intent.setClass(getActivity(), FriendActivity.class);
		    				intent.putExtra("invite", true);
		    				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    				
							startActivity(intent);
						}
					});
				} 
				else
				{
					// The list is built in code with the android.R.id.list id that a ListFragment
					// looks for; always-scroll transcript mode keeps the newest line visible.
					view = new ListView(getActivity());
					view.setId(android.R.id.list);
					((ListView)view).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					
					checkChatLogAdapter();
					setListAdapter(m_chatLogAdapter);
										
					// recover the chat log
					if(m_room != null)
					{
						// Earlier events kept on the room are copied into the adapter, then the
						// adapter's list is stored on the room so the next view for this room can
						// restore it.
						if(m_room.activeChatLog != null)
						{
							m_chatLogAdapter.addChatEvents(m_room.activeChatLog);
						}
	
						m_room.activeChatLog = m_chatLogAdapter.getChatEvents();
					}
				}
				
				// setup text entry box again in ui
				m_chatEntry = (EditText) getActivity().findViewById(R.id.chat_edit_text_box);
				m_chatEntryHolder = (LinearLayout) getActivity().findViewById(R.id.chat_edit_text_box_holder);
				// Any editor action, including Enter, sends the text; returning true consumes the
				// action.
				m_chatEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
						// send chat
						String chatText = m_chatEntry.getText().toString();
						m_chatEntry.setText("");
						sendChat(chatText);
						return true;
					}
				});
				
				// The invite screen has nothing to send, so the entry box and its holder are
				// hidden.
				if(getShownIndex() == 0)
				{
					if(m_chatEntryHolder != null)
						m_chatEntryHolder.setVisibility(View.GONE);
					m_chatEntry.setVisibility(View.GONE);
				}
				else
				{
					m_chatEntry.setVisibility(View.VISIBLE);
					if(m_chatEntryHolder != null)
						m_chatEntryHolder.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
		
		/**
		 * Empty text is ignored, and nothing is sent without a room or an attached activity. The
		 * user's own line is added locally, marked me, before the server call, so it shows while
		 * the message is in transit.
		 */
		protected void sendChat(String chatText) 
		{
			if(chatText.length() == 0)
				return;

			if(m_room == null || getActivity() == null)
			{
				return;
			}
			
			Log.v(TAG, "sendChat: " + chatText);

			// add my own chat to the mix -- that way it's there while we hope it arrives
			ChatEvent ce = new ChatEvent();
			ce.me = true;
			Friend f = ServerManager.getSelfAsFriend();
			ce.url = f.getSmallImage();
			ce.text = chatText;
			ce.from_id = f.userId;
			m_chatLogAdapter.addChatEvent(ce);
			
			m_serverManager.sendChatMessage(chatText, m_room.roomId);
		}

		
		@Override public void onResume()
		{			
			super.onResume();

			// setup text entry box again in ui
			m_chatEntry = (EditText) getActivity().findViewById(R.id.chat_edit_text_box);
			m_chatEntryHolder = (LinearLayout) getActivity().findViewById(R.id.chat_edit_text_box_holder);
			m_chatEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					// send chat
					String chatText = m_chatEntry.getText().toString();
					m_chatEntry.setText("");
					sendChat(chatText);
					return true;
				}
			});

			updateChat();		
		}
		
		/**
		 * Called from both onCreateView and updateChat, because either one may run first.
		 */
		void checkChatLogAdapter()
		{
			if(m_chatLogAdapter == null)
			{
				m_chatLogAdapter = new ChatLogAdapter(this.getActivity());
			}
		}
		
		/**
		 * A String result ending in "[9]", "[34]" or "[35]" closes the chat; any other String
		 * clears the active room and reports a lost connection. Otherwise the result is an array
		 * of maps keyed "userId"; each id not yet present is added. A known friend is announced
		 * and the loop stops after a connection refresh, while a stranger's name is fetched
		 * asynchronously and the loop continues.
		 */
		void updateParticipants()
		{
			m_serverManager.queryChatParticipants(m_room, new ServerManager.ServerResultListener()
			{
				@Override
				public void receiveResult(Object result, String request) 
				{
					if(result instanceof String)
					{
						if(result.toString().matches(".*\\[(9|34|35)\\]"))
						{
							// the room was terminated server side
							closeChat();
						}
						else
						{
							Log.w(TAG, "Failed on participant check: " + result.toString());
							Util.m_saveData.setActiveChatRoom(0);
							Util.lostConnection(getActivity());
						}						
					}
					else
					{
						Object[] others = (Object[]) result;
						if(others == null)
						{
							Util.lostConnection(getActivity());
						}
						else
						{
							for(int i = 0; i < others.length; i ++)
							{
								@SuppressWarnings("unchecked")
								int userId = (Integer) ((Map<String, Object>) others[i]).get("userId");
								if(m_room.participants.contains(userId) == false)
								{
									m_room.participants.add(userId);
									m_room.trackParticipants();
									Friend f = Util.m_saveData.getFriendById(userId);
									if(f != null)
									{
										addUserToChat(f);
										// Now hit the server to look for more changes to room roster
										m_serverManager.refreshChatConnection(m_room.roomId);
										return;
									}
									else
									{
										// not a friend, so fetch their name for the announcement
										Object[] args = new Object[1];
										args[0] = userId;
										
										// One argument, the user id; the reply map supplies
										// "avatarName" and "picUrl_40x55".
										m_serverManager.queueRequest("test.avatarInfoForId", args, new ServerManager.ServerResultListener() 
										{
											@SuppressWarnings("unchecked")
											@Override
											public void receiveResult(Object result, String request) 
											{
												if(result != null && result instanceof Map)
												{
													Map<String, Object> resultMap = (Map<String, Object>) result;
													Friend f = new Friend();
													f.name = resultMap.get("avatarName").toString();
													f.smallImageURL = resultMap.get("picUrl_40x55").toString();
													addUserToChat(f);
												}
											}
										});
									}
								}
							}
						}
							
					}
				}				
			});
		}
		
		/**
		 * Setup order: start invite polling once (waitingForChatReply prevents a second poll
		 * loop), query the roster, then register the message listener, keepalive and departure
		 * watcher.
		 */
		void updateChat()
		{
			checkChatLogAdapter();

			if(m_room == null)
				return;

			if(Util.m_saveData.getActiveChatRoom() == m_room.roomId)
			{
				// don't go off registering for everything including the kitchen sink if i never left, just because Android has one too many threads running
				return;
			}

			if(m_room != null)
			{
				if(m_room.negotiated == false && m_room.waitingForChatReply == false)
				{
					m_room.waitingForChatReply = true;
					waitForChatReply(m_room);
				}

				Log.i(TAG, "Setting up servers for chat room");

				updateParticipants();
				
				m_serverManager.queryChatMessages(m_room.roomId, getActivity(), new ServerManager.ServerResultListener()
				{
					@Override
					public void receiveResult(Object result, String request) 
					{
						// Events flagged newUserCheck trigger a roster query instead of being
						// shown; events with null or empty text are dropped.
						if(result instanceof ChatEvent)
						{
							ChatEvent ce = (ChatEvent) result;
							if(ce.newUserCheck)
							{
								updateParticipants();
							}
							else if(ce.text != null && ce.text.length() > 0)
							{
								m_chatLogAdapter.addChatEvent(ce);
							}
						}
					}				
				});
	
				m_serverManager.chatKeepAlive(m_room.roomId, getActivity());		
				
				m_serverManager.watchForPeopleLeaving(m_room.roomId, getActivity(), new ServerManager.ServerResultListener()
				{
					@Override
					public void receiveResult(Object result, String request) 
					{
						// A "room_dead" string raises an alert and other strings are ignored; any
						// other result is the id of a user who left. A leave line appears only for
						// known friends, but the id is removed from the participants in every
						// case.
						if(result instanceof String)
						{
							if(result.toString().equals("room_dead"))
							{
								// the room was terminated server side; let the user decide when to leave
								Util.simpleAlert(ChatActivity.getActive(), R.string.chat_closed_title, R.string.chat_closed, android.R.string.ok, null, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										closeChat();
										Util.dismiss(dialog);
									}
								});
							}
						}
						else
						{
	
							Integer userId = (Integer) result;
							Friend f = Util.m_saveData.getFriendById(userId);
							if(f != null)
							{
								ChatEvent ce = new ChatEvent();
								ce.text = f.name;
								ce.left = true;
								
								m_chatLogAdapter.addChatEvent(ce);
							}
							
							// Passing the boxed Integer matters if participants is a list:
							// remove(Object) then drops the value instead of the element at that
							// index.
							m_room.participants.remove(userId);
						}
					}
					
				});
			}
		}

		/**
		 * Uses the static application context rather than getActivity(), which can be null when a
		 * late server reply arrives.
		 */
		final void addUserToChat(Friend f) 
		{
			Resources r = m_appContext.getResources();

			ChatEvent ce = new ChatEvent();
			ce.text = r.getString(R.string.entered_chat, f.name);
			
			if(m_chatLogAdapter != null)
			{
				m_chatLogAdapter.addChatEvent(ce);
			}
		}
		
		@Override public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) 
		{
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.chats_menu, menu);
		}

		/**
		 * Ends the timed chat-session event for chat views only, then clears the active room so
		 * that coming back makes updateChat register again.
		 */
		@Override public void onStop()
		{
			// only chats count as a 'chat session'
			if(getShownIndex() != 0)
			{
				FlurryAgent.endTimedEvent("Chat_Session");
			}

			super.onStop();
			
			// StopActivity can be called after the user blows out. make sure we've got data where we think we do
			if(Util.m_saveData != null)
			{
				Util.m_saveData.setActiveChatRoom(0);
			}
		}

		@Override public void onStart()
		{
			super.onStart();
			
			// only chats count as a 'chat session'
			if(getShownIndex() != 0)
			{
				// The third argument true starts a timed event, which onStop ends.
				FlurryAgent.logEvent("Chat_Session", ServerManager.getFlurryParams(), true);
			}
		}

		/**
		 * Static, so every fragment shares one start time; the one-minute invite cutoff is
		 * measured from it.
		 */
		static long m_startWaitingForChat;
		public void waitForChatReply(ChatRoom room)
		{
			m_startWaitingForChat = System.currentTimeMillis();

			Toast.makeText(getActivity(), R.string.waiting_for_friend, Toast.LENGTH_LONG).show();
			
			doWaitForChatReply(room);
		}

		/**
		 * Each poll notes its own start time. A "waiting" reply sleeps so that a cycle takes at
		 * least getChatDelay, e.g. a 3000 ms delay and a 1200 ms reply give an 1800 ms sleep, then
		 * polls again. A "response" reply is a decline; any other map marks the room negotiated.
		 * Any exception, including a null or non-map result, is treated as a lost connection.
		 */
		final void doWaitForChatReply(final ChatRoom room)
		{
			final long start = System.currentTimeMillis();

			m_serverManager.queueChatInviteUpdate(room, new ServerManager.ServerResultListener()
			{
				@Override
				public void receiveResult(Object result, String request) 
				{
					try
					{
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) result;

					if(map.containsKey("waiting"))
					{
						// Make sure that some component of a slow request returning doesn't burn through the server too quickly
						long delta = System.currentTimeMillis() - start;
						delta = ServerManager.getChatDelay() - delta;

						if(delta > 0)
						{
							try 
							{
								Thread.sleep(delta); 
							}
							catch (InterruptedException e) 
							{ 
								// ignored
							}						
						}

						// 1000 * 60 is 60000 ms; after that the chat is terminated and the user is
						// told it timed out.
						if((System.currentTimeMillis() - m_startWaitingForChat) < (1000 * 60))
						{
							// Light polling until they hit the button
							doWaitForChatReply(room);
						}
						else							
						{
							m_serverManager.terminateChat(m_room);
							Util.simpleAlert(ChatActivity.getActive(), R.string.no_chat, R.string.chat_timed_out, android.R.string.ok, null, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									closeChat();
									Util.dismiss(dialog);
								}											
							});
						}
					}
					else if(map.containsKey("response"))
					{
						Object response = map.get("response");
						String reason = null;

						Resources r = ChatActivity.getActive().getResources();

						// A "decline" string and a map without "reason" both fall back to the
						// generic reason; e.g. reason "busy" is formatted together with the
						// partner name into the chat_rejected text.
						if(response instanceof String)
						{
							if(response.equals("decline"))
							{
								reason = r.getString(R.string.chat_no_reason);
							}
							else
							{
								Log.e(TAG, "Got a response string that I don't recognize! " + response.toString());
							}
						}
						else if(response instanceof Map<?, ?>)
						{							
							@SuppressWarnings("unchecked")
							Map<String, Object> responseMap = (Map<String, Object>) response;
							reason = (String)responseMap.get("reason");
						}

						if(reason == null)
							reason = r.getString(R.string.chat_no_reason);								
						String message = r.getString(R.string.chat_rejected, room.partnerName, reason);
						
						Util.simpleAlert(ChatActivity.getActive(), R.string.no_chat, message, android.R.string.ok, null, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								closeChat();
								Util.dismiss(dialog);
							}											
						});
					}
					else
					{
						room.negotiated = true;
					}
					}
					catch(Exception e)
					{
						Util.lostConnection(getActivity());
					}
				}
			});				
		}

		/**
		 * Drops the room from saved data, finishes the current activity and starts ChatActivity by
		 * class name, so the list reopens without the closed room.
		 */
		final void closeChat()
		{
			if(m_room != null)
				Util.m_saveData.removeChatRoom(m_room.roomId);
			
			Activity activity = getActivity();
			if(activity != null)
			{
				activity.finish();
	
				Intent intent = new Intent();
				intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ChatActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}

		@Override 
		public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean handled = false;

			int id = item.getItemId();
			// Leaving terminates the room on the server, reopens the chat list and clears m_room,
			// so later sendChat calls return early; without a room a "not in chat" toast is shown
			// and the item counts as handled.
			if(id == R.id.leave)
			{
				// leave chat
				if(m_room != null)
				{
					m_serverManager.terminateChat(m_room);
					
					Intent intent = new Intent();
					intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ChatActivity");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
		
					m_room = null;	

					handled = super.onOptionsItemSelected(item);
				}
				else
				{
					Toast.makeText(getActivity(), R.string.not_in_chat, Toast.LENGTH_LONG).show();

					handled = true;
				}
			}
			else
			{
				handled = super.onOptionsItemSelected(item);				
			}
		
			return handled;
		}
	}
}
