package com.valneno.imvu2go;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Polls the server for chat invites and either declines them automatically based on the user's
 * availability and block list, or offers them to the user.
 */
public class InviteListener {
	
	private static InviteListener m_theListener = null;
	
	protected static final String TAG = "IMVU2Go.InviteListener";
	
	static int m_currentInstance = 0;
	
	/**
	 * Each new instance becomes the global listener; getInstance() returns the most recent one.
	 */
	public InviteListener() {
		synchronized (InviteListener.class) {
			m_theListener = this;
		}
	}
	
	public static InviteListener getInstance() {
		return m_theListener;
	}
	
	ServerManager mServerManager;
	Context mContext;
	Context mAppContext;

	public void startListeningForInvites(ServerManager sm, final Context context) {
		if (sm == null) {
			Log.e(TAG, "NULL ServerManager!");
		}
		else {
			// Bumping the shared counter makes any older polling thread see a mismatch and exit,
			// so only the newest thread keeps polling.
			final int myInstance = ++m_currentInstance;
			mServerManager = sm;
			mContext = context;
			mAppContext = context.getApplicationContext();
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Polls every 15 s until logout or a newer start; an interrupt only shortens
					// that sleep.
					while (Util.m_loggedIn && myInstance == m_currentInstance) {
						checkForInvite();
						try {
							Thread.sleep(15000);
						}
						catch (InterruptedException e) {}
					}
					// Clears the global only if it still points to this listener, so a newer
					// listener is not removed.
					synchronized (InviteListener.class) {
						if (m_theListener == InviteListener.this)
							m_theListener = null;
					}
				}
			};
			thread.start();
		}
	}
	
	private void checkForInvite() {
		mServerManager.checkForInvite(new ServerManager.ServerResultListener() {
			
			@Override
			public void receiveResult(Object result, String request) {
				if (Util.m_loggedIn) {
					if (result != null && result instanceof Map) {
						HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
						if (resultMap.containsKey("inviteId")) {
							// Once inviteId is present, chatId, partnerId and inviter.age are
							// assumed present and numeric; otherwise toString or parseInt throws.
							int inviteId = Integer.parseInt(resultMap.get("inviteId").toString());
							int chatId = Integer.parseInt(resultMap.get("chatId").toString());
							int partnerId = Integer.parseInt(resultMap.get("partnerId").toString());
							Object inviter = resultMap.get("inviter");
							if (!(inviter instanceof Map)) {
								Log.e(TAG, "Expected 'inviter' to be a Map in chat invite from server: " + result.toString());
							}
							else {
								Map<String, Object> inviterMap = (HashMap<String, Object>) inviter;
								boolean declineInvite = false;
								int declineString = R.string.invite_decline_away;
								Friend self = ServerManager.getSelfAsFriend();
								String availability = self.availability;
								if (availability == null)
									availability = "Default";
								int partnerAge = Integer.parseInt(inviterMap.get("age").toString());
								Friend partnerFriend = Util.m_saveData.getFriendById(partnerId);
								// A blocked sender is checked first, so it wins over every
								// availability rule.
								if (partnerFriend != null && partnerFriend.isBlocked) {
									declineInvite = true;
									declineString = R.string.invite_decline_blocked;
								}
								else if (availability.equals("Away")) {
									declineInvite = true;
									declineString = R.string.invite_decline_away;
								}
								else if (availability.equals("DoNotDisturb")) {
									declineInvite = true;
									declineString = R.string.invite_decline_do_not_disturb;
								}
								else if (availability.equals("Creating")) {
									declineInvite = true;
									declineString = R.string.invite_decline_creating;
								}
								else if (availability.equals("TeensOnly") && partnerAge >= 18) {
									declineInvite = true;
									declineString = R.string.invite_decline_teens_only;
								}
								else if (availability.equals("AdultsOnly") && partnerAge < 18) {
									declineInvite = true;
									declineString = R.string.invite_decline_adults_only;
								}
								else if (availability.equals("BuddiesOnly")
										&& (partnerFriend == null || !partnerFriend.isFriend)) {
									declineInvite = true;
									declineString = R.string.invite_decline_friends_only;
								}
								if (declineInvite) {
									mServerManager.declineInvite(inviteId, chatId, declineString, null);
								}
								else {
									// Only positive chat ids are offered to the user; others are
									// logged and dropped.
									if (chatId > 0) {
										respondToInvite(inviteId, chatId, inviterMap.get("name").toString());
									}
									else {
										Log.e(TAG, "Received a chatId<=0:" + chatId);
									}
								}
							}
						}
					}
					else {
						if (result != null)
							Log.e(TAG, "Error checking for chat invites: " + result.toString());
						else
							Log.e(TAG, "Error checking for chat invites: Result null");
						// A null or non-map reply counts as a lost connection.
						Util.lostConnection(IMVUFragmentActivity.getActive());
					}
				}
			}
		});
	}
	
	public void respondToInvite(final int inviteId, final int chatId, final String friendName) {
		IMVUFragmentActivity activity = IMVUFragmentActivity.getActive();
		// When no activity is in the foreground there is no window to host a dialog, so
		// ChatActivity is launched directly with the invite extras.
		if (activity == null) {
			Intent intent = new Intent();
			intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ChatActivity");
			intent.putExtra("inviteId", inviteId);
			intent.putExtra("chatId", chatId);
			intent.putExtra("friendName", friendName);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mAppContext.startActivity(intent);
		}
		else {
			Resources r = activity.getResources();
			String dialogText = r.getString(R.string.wants_to_chat, friendName);
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setMessage(dialogText).setTitle(R.string.invite_title);
			
			b.setPositiveButton(R.string.yes_invite, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mServerManager.acceptInvite(inviteId, chatId, new ServerManager.ServerResultListener() {
						
						@Override
						public void receiveResult(Object result, String request) {
							Log.d(TAG, "Received accept invite response");
							if (result != null && result instanceof Map) {
								Map<String, Object> resultMap = (Map<String, Object>) result;
								int roomId = Integer.parseInt(resultMap.get("chatId").toString());
								final ChatRoom room = Util.m_saveData.getChatRoom(roomId);
								if (resultMap.containsKey("lastMessageId"))
									room.lastMessageId = Integer.parseInt(resultMap.get("lastMessageId").toString());
								if (resultMap.containsKey("partnerId")) {
									room.partnerId = Integer.parseInt(resultMap.get("partnerId").toString());
									// The partner is added to participants before
									// trackParticipants runs.
									room.participants.add(room.partnerId);
									room.trackParticipants();
								}
								room.negotiated = true;
								// A partnerId of 0 means none was known, so no "entered chat"
								// event is added.
								if (room.partnerId != 0) {
									Friend f = Util.m_saveData.getFriendById(room.partnerId);
									if (f != null) {
										final ChatEvent ce = new ChatEvent();
										Resources r = mContext.getResources();
										ce.text = r.getString(R.string.entered_chat, f.name);
										if (room.activeChatLog == null)
											room.activeChatLog = new ArrayList<ChatEvent>();
										room.activeChatLog.add(ce);
									}
								}
								Intent intent = new Intent();
								intent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ChatActivity");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("chat", room.partnerId);
								intent.putExtra("room", room.roomId);
								// -1 is passed as the chatEntry extra.
								intent.putExtra("chatEntry", -1);
								mServerManager.m_activity.startActivity(intent);
							}
						}
					});
					Util.dismiss(dialog);
				}
			});
			b.setNegativeButton(R.string.no_invite, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 is passed as the decline string id when the user declines manually.
					mServerManager.declineInvite(inviteId, chatId, 0, null);
					Util.dismiss(dialog);
				}
			});
			b.create().show();
		}
	}
	
}
