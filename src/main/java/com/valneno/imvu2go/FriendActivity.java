/*
 * Shows either the user's friends and chats in two tabs, or only pending friend requests, chosen
 * by the intent extras read in onCreate. In tab mode a TabManager swaps FriendListFragment and
 * ChatListFragment into one container. Both fragments first read their lists from Util.m_saveData.
 * To refresh, a fragment installs a one-shot listener in its slot of
 * FriendManager.m_friendsUpdatedListener and then calls refreshFriends. refreshFriends shows the
 * shared static progress dialog, which that listener dismisses before it reloads the adapter.
 * Tapping a row opens a chat or a profile, depending on the mode.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FriendActivity extends IMVUFragmentActivity {
	protected static final String TAG = "imvu2go.FriendActivity";
	private TabHost m_tabHost;
	private TabManager m_tabManager;
	/**
	 * Static so the static nested FriendListFragment can read it when it starts a chat invite; 0
	 * means no room was passed.
	 */
	private static int m_roomId = 0;
	private static int m_currentChat = 0;
	private boolean m_chatInviteMode = false;
	/**
	 * Package-private so the fragments can read the mode through getFriendActivity().
	 */
	boolean m_acceptFriendInviteMode = false;

	/**
	 * Shared by refreshFriends and the fragments' listeners; a listener dismisses it and sets it
	 * back to null.
	 */
	static ProgressDialog m_progressDialog = null;
	/**
	 * Assigned in onCreate; refreshFriends uses whichever instance was set last.
	 */
	private static ServerManager m_serverManager = null;

	/**
	 * Time of the last server refresh in milliseconds; 0 at start, so the first refresh always
	 * goes to the server.
	 */
	static long lastFriendUpdate = 0;

	/**
	 * Fetches from the server at most once per five minutes: with the last update at 1,000,000 ms,
	 * a call at 1,200,000 gives 200,000 < 300,000 and skips the fetch, while a call at 1,400,000
	 * gives 400,000, which shows the dialog and updates.
	 */
	static void refreshFriends(Activity a) {
		final long now = System.currentTimeMillis();
		if (now - lastFriendUpdate < 300000) { // less than 5 minutes ago?
			// No fetch and no dialog here; FriendManager is only told that an update is done.
			FriendManager.notifyFriendUpdateDone(m_serverManager);
		} else {
			// Stamped before the fetch starts, so a second tap during a fetch falls into the skip
			// branch.
			lastFriendUpdate = now;
			final Resources r = a.getResources();
			m_progressDialog = ProgressDialog.show(a,
					r.getString(R.string.loading_title),
					r.getString(R.string.friend_progress_body), true);

			FriendManager.updateFriends(m_serverManager);
		}
	}

	// The request rows' android:onClick="accept"/"ignore" reach the activity; hand them to the list.
	public void accept(View v) {
		((FriendListFragment) getSupportFragmentManager().findFragmentById(R.id.friend_list)).accept(v);
	}

	public void ignore(View v) {
		((FriendListFragment) getSupportFragmentManager().findFragmentById(R.id.friend_list)).ignore(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Builds no layout or tabs for an activity that is already finishing.
		if (isFinishing()) { // if we're gonna be killed
			return;
		}

		// pick the mode from the intent extras
		final Bundle passData = getIntent().getExtras();
		// "invite" selects chat-invite mode, "friendinvite" selects request mode, and anything
		// else gives the plain tabbed list.
		if (passData != null && passData.containsKey("invite")
				&& passData.getBoolean("invite")) {
			m_chatInviteMode = true;
			m_acceptFriendInviteMode = false;
			// Both default to 0 when absent, and a room id of 0 makes the list click add no room
			// extras.
			m_roomId = passData.getInt("room", 0);
			m_currentChat = passData.getInt("chatEntry", 0);
			setTitle(R.string.invite_to_chat_title);
		} else if (passData != null && passData.containsKey("friendinvite")
				&& passData.getBoolean("friendinvite")) {
			m_acceptFriendInviteMode = true;
			setTitle(R.string.accept_friends);
		} else {
			// Reset explicitly because these fields are static and keep values from an earlier
			// launch.
			m_chatInviteMode = false;
			m_acceptFriendInviteMode = false;
			m_roomId = 0;
			m_currentChat = 0;
			setTitle(R.string.friends);
		}

		// Set before any layout is inflated, so fragments created afterwards see it in
		// refreshFriends.
		m_serverManager = ServerManager.getInstance(this);

		// Request mode uses a plain frame with no tabs.
		if (m_acceptFriendInviteMode) {
			setContentView(R.layout.friend_invite_frame);
		} else {
			setContentView(R.layout.fragment_tab_layout);
			m_tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// A TabHost found by id must have setup() called before tabs are added.
			m_tabHost.setup();

			m_tabManager = new TabManager(this, m_tabHost, R.id.realtabcontent);

			final Resources r = getResources();
			// The tab tags "friends" and "chats" double as fragment tags. Adding the first tab
			// makes TabHost select it, which runs onTabChanged and creates the friend list.
			m_tabManager.addTab(m_tabHost.newTabSpec("friends").setIndicator(
					r.getText(R.string.friends)),
					FriendListFragment.class, null);
			m_tabManager.addTab(m_tabHost.newTabSpec("chats").setIndicator(
					r.getText(R.string.chat_tab)),
					ChatListFragment.class, null);
		}
	}

	/**
	 * Helper that associates fragments with the tabs in a tab host. Each tab
	 * gets an empty dummy view as its content, and the matching fragment is
	 * attached in a separate container whenever the selected tab changes.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {
		private final FragmentActivity m_activity;
		private final TabHost m_tabHost;
		private final int m_containerId;
		/**
		 * Maps each tab tag to its fragment info; filled in by addTab.
		 */
		private final HashMap<String, TabInfo> m_tabs = new HashMap<String, TabInfo>();
		/**
		 * Tab whose fragment is currently attached; null before the first selection.
		 */
		TabInfo m_lastTab;

		/**
		 * fragment stays null until the tab is first selected; after that the same instance is
		 * detached and reattached.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Gives every tab an empty zero-size view, because the real content lives in the separate
		 * container.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabManager(FragmentActivity activity, TabHost tabHost,
				int containerId) {
			m_activity = activity;
			m_tabHost = tabHost;
			m_containerId = containerId;
			// Registered before any tab is added, so the automatic selection of the first tab is
			// seen.
			m_tabHost.setOnTabChangedListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// TabHost needs content on a spec before addTab accepts it.
			tabSpec.setContent(new DummyTabFactory(m_activity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);

			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, deactivate it, because our
			// initial state is that a tab isn't shown.
			info.fragment = m_activity.getSupportFragmentManager()
					.findFragmentByTag(tag);
			// A fragment restored under this tag is detached so that only onTabChanged decides
			// what is shown.
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = m_activity.getSupportFragmentManager()
						.beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
			}

			m_tabs.put(tag, info);
			m_tabHost.addTab(tabSpec);
		}

		@Override
		public void onTabChanged(String tabId) {
			// An unknown tag gives null: the old fragment is still detached and nothing is
			// attached.
			TabInfo newTab = m_tabs.get(tabId);
			// Selecting the tab that is already current does nothing.
			if (m_lastTab != newTab) {
				FragmentTransaction ft = m_activity.getSupportFragmentManager()
						.beginTransaction();
				if (m_lastTab != null) {
					if (m_lastTab.fragment != null) {
						ft.detach(m_lastTab.fragment);
					}
				}
				if (newTab != null) {
					// First selection: the fragment is built from the class name and args and
					// added under the tag, so findFragmentByTag in addTab finds it after
					// recreation.
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(m_activity,
								newTab.clss.getName(), newTab.args);
						ft.add(m_containerId, newTab.fragment, newTab.tag);
					} else {
						// Reattaching keeps the fragment's state and rebuilds its view.
						ft.attach(newTab.fragment);
					}
				}

				m_lastTab = newTab;
				ft.commit();
				// Runs the commit at once, so the new fragment exists when this method returns.
				m_activity.getSupportFragmentManager()
						.executePendingTransactions();
			}
		}
	}

	/**
	 * Lists chats from the save data, filtered to online entries; refresh uses listener slot 1,
	 * and a tap opens ChatActivity for that user.
	 */
	public static class ChatListFragment extends SherlockListFragment {
		FriendAdapter m_chatAdapter = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without this, onCreateOptionsMenu is never called for the fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.chats_menu, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled;
			if (item.getItemId() == R.id.refresh) {
				// The listener clears itself after one result, so it must be reinstalled before
				// every refresh.
				setFriendListener();
				refreshFriends(getActivity());
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setFriendListener();

			m_chatAdapter = new FriendAdapter(getActivity());
			setListAdapter(m_chatAdapter);
			m_chatAdapter
					.setFriends(Util.m_saveData.getChats(), true);
		}

		private void setFriendListener() {
			// Ignores result and request: it closes the dialog, frees slot 1, then rereads chats
			// with the online-only filter.
			FriendManager.m_friendsUpdatedListener[1] = new ServerManager.ServerResultListener() {
				@Override
				public void receiveResult(Object result, String request) {
					Util.dismiss(m_progressDialog);
					m_progressDialog = null;
					FriendManager.m_friendsUpdatedListener[1] = null;
					m_chatAdapter.setFriends(Util.m_saveData
							.getChats(), true);
				}
			};
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			final Friend f = m_chatAdapter.getFriend(position);

			final Intent intent = new Intent();
			intent.setClassName("com.valneno.imvu2go",
					"com.valneno.imvu2go.ChatActivity");
			intent.putExtra("chat", f.userId);
			startActivity(intent);

		}
	}

	/**
	 * Shows friends under a menu-chosen filter, or pending requests with accept and ignore buttons
	 * in request mode; refresh uses listener slot 0, and a tap opens a chat invite or a profile.
	 */
	public static class FriendListFragment extends SherlockListFragment {
		FriendAdapter m_friendAdapter = null;
		/**
		 * Current filter; refresh results are read again with it.
		 */
		Friend.EWhichFriends m_whichFriends = Friend.EWhichFriends.ALL_FRIENDS;
		/**
		 * Only set in the normal menu; the request menu has no filter item.
		 */
		MenuItem m_whichFriendsMenu = null;
		/**
		 * Banner shown when there are no requests; looked up in the activity and may be null,
		 * which one call site checks.
		 */
		RelativeLayout m_noInvites = null;

		public FriendActivity getFriendActivity() {
			return (FriendActivity) getActivity();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			super.onCreateOptionsMenu(menu, inflater);
			// Request mode gets its own menu without the filter items.
			if (getFriendActivity().m_acceptFriendInviteMode) {
				inflater.inflate(R.menu.friends_requests_menu, menu);
			} else {
				inflater.inflate(R.menu.friends_menu, menu);
				m_whichFriendsMenu = menu.findItem(R.id.which_friends);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled;
			if (item.getItemId() == R.id.refresh) {
				setFriendListener();
				refreshFriends(getActivity());
				handled = true;
			} else if (item.getItemId() == R.id.all_friends) {
				// Each filter item copies its title onto the which_friends item and stores the
				// filter for later refreshes. It then reloads from the save data at once, without
				// a server call.
				m_whichFriendsMenu.setTitle(item.getTitle());
				m_whichFriends = Friend.EWhichFriends.ALL_FRIENDS;
				m_friendAdapter.setFriends(Util.m_saveData.getFriends(
						m_whichFriends, false));
				handled = super.onOptionsItemSelected(item);
			} else if (item.getItemId() == R.id.online_friends) {
				m_whichFriendsMenu.setTitle(item.getTitle());
				m_whichFriends = Friend.EWhichFriends.ONLINE_FRIENDS;
				m_friendAdapter.setFriends(Util.m_saveData.getFriends(
						m_whichFriends, false));
				handled = super.onOptionsItemSelected(item);
			} else if (item.getItemId() == R.id.offline_friends) {
				m_whichFriendsMenu.setTitle(item.getTitle());
				m_whichFriends = Friend.EWhichFriends.OFFLINE_FRIENDS;
				m_friendAdapter.setFriends(Util.m_saveData.getFriends(
						m_whichFriends, false));
				handled = super.onOptionsItemSelected(item);
			} else if (item.getItemId() == R.id.blocked_friends) {
				m_whichFriendsMenu.setTitle(item.getTitle());
				m_whichFriends = Friend.EWhichFriends.BLOCKED_FRIENDS;
				m_friendAdapter.setFriends(Util.m_saveData.getFriends(
						m_whichFriends, false));
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}

		public void ignore(View v) {
			if (getActivity() != null) {
				final Resources r = getActivity().getResources();
				// The button's parent carries the FriendWrapper tag set in FriendAdapter.getView,
				// whose position tracks the row it currently shows.
				final ViewGroup vg = (ViewGroup) v.getParent();
				final FriendWrapper fw = (FriendWrapper) vg.getTag();
				final Friend f = m_friendAdapter.getFriend(fw.position);
				// No friend at that position closes the screen instead of sending a request.
				if (f == null) {
					getActivity().finish();
				} else {
					FlurryAgent.logEvent("Ignored_Friend",
							ServerManager.getFlurryParams());
					Log.v(TAG, "Ignoring friend " + f.name);
					// Sends addBuddy with false; the local removal and refresh happen only in the
					// callback.
					ServerManager.getInstance(getActivity()).addBuddy(
							f.userId, false,
							new ServerManager.ServerResultListener() {
								@Override
								public void receiveResult(Object result,
										String request) {
									// Runs even when the screen has gone, so the save data stays
									// in step with the server.
									Util.m_saveData.removeFriend(f.userId);
									if (getActivity() != null) {
										setFriendListener();
										final String ignored = r
												.getString(R.string.ignored,
														f.name);
										Toast.makeText(getActivity(), ignored, Toast.LENGTH_LONG).show();
										setFriendListener();
										// Subject to the five-minute throttle, so this may only
										// report completion without fetching.
										refreshFriends(getActivity());
									}
								}
							});
				}
			}
		}

		public void accept(View v) {
			// Resources are taken up front so the toast text can be built in the callback.
			final Resources r = getActivity().getResources();
			final ViewGroup vg = (ViewGroup) v.getParent();
			final FriendWrapper fw = (FriendWrapper) vg.getTag();
			final Friend f = m_friendAdapter.getFriend(fw.position);
			if (f == null) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				FlurryAgent.logEvent("Accepted_Friend",
						ServerManager.getFlurryParams());
				Log.v(TAG, "Adding friend " + f.name);
				// Sends addBuddy with true; the local state changes only once the server answers.
				ServerManager.getInstance(getActivity()).addBuddy(
						f.userId, true,
						new ServerManager.ServerResultListener() {
							@Override
							public void receiveResult(Object result,
									String request) {
								if (getActivity() != null) {
									setFriendListener();
									refreshFriends(getActivity());
								}
								// Marks the request accepted in the save data, whether or not the
								// screen still exists.
								Util.m_saveData.setFriendAccepted(f.userId);
								final String added = r.getString(
										R.string.accepted, f.name);
								if (getActivity() != null) {
									Toast.makeText(getActivity(), added,
											Toast.LENGTH_LONG).show();
									setFriendListener();
									refreshFriends(getActivity());
								}
							}
						});
			}
		}

		/**
		 * Installs the one-shot slot-0 listener. It rebuilds the list in the current mode and
		 * closes the progress dialog.
		 */
		final void setFriendListener() {
			FriendManager.m_friendsUpdatedListener[0] = new ServerManager.ServerResultListener() {
				@Override
				public void receiveResult(Object result, String request) {
					// The list is read from the database: let queued changes (accept, ignore) land first.
					while (!Util.m_saveData.friendDataDone())
						Thread.yield();
					// Cleared before any view work, so a second result does nothing until a
					// refresh reinstalls it.
					FriendManager.m_friendsUpdatedListener[0] = null;
					Util.dismiss(m_progressDialog);
					m_progressDialog = null;
					// The screen may have closed or turned since the refresh began.
					if (getFriendActivity() == null)
						return;
					if (getFriendActivity().m_acceptFriendInviteMode) {
						final Friend[] friends = Util.m_saveData
								.getFriends(
										Friend.EWhichFriends.FRIEND_REQUESTS,
										false);
						m_friendAdapter.setFriends(friends);
						// An empty request list shows the banner and a non-empty one hides it.
						if (friends.length == 0) {
							m_noInvites.setVisibility(View.VISIBLE);
						} else {
							m_noInvites.setVisibility(View.GONE);
						}
					} else {
						Friend[] friends = Util.m_saveData.getFriends(
								m_whichFriends, false);
						// An empty list becomes one placeholder Friend flagged hasNoFriends, so
						// the list shows a message row instead of nothing.
						if (friends.length == 0) {

							friends = new Friend[1];
							friends[0] = new Friend();
							friends[0].hasNoFriends = true;
							m_friendAdapter.setFriends(friends);
						} else {
							m_friendAdapter.setFriends(friends);
						}
					}
				}
			};
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The mode flag makes the adapter inflate request rows with buttons instead of plain
			// rows.
			m_friendAdapter = new FriendAdapter(getActivity(),
					getFriendActivity().m_acceptFriendInviteMode);
			setListAdapter(m_friendAdapter);

			restoreInstanceState(savedInstanceState);

			m_noInvites = (RelativeLayout) getActivity().findViewById(R.id.no_invites);

			if (getFriendActivity().m_acceptFriendInviteMode) {
				Friend[] friends = Util.m_saveData
						.getFriends(Friend.EWhichFriends.FRIEND_REQUESTS,
								false);
				// Counts this load as fresh, so a refresh within five minutes will not fetch.
				lastFriendUpdate = System.currentTimeMillis();
				if (friends.length == 0) {
					// Friends already loaded with no requests: show one placeholder flagged
					// noRequests instead of waiting.
					if (FriendManager.m_friendsLoaded) {
						friends = new Friend[1];
						friends[0] = new Friend();
						friends[0].noRequests = true;
						m_friendAdapter.setFriends(friends);
					} else {
						final Resources r = getResources();
						m_progressDialog = ProgressDialog.show(
								this.getFriendActivity(),
								r.getString(R.string.loading_title),
								r.getString(R.string.friend_progress_body),
								true);
						setFriendListener();
						// Rechecked after the listener is in place, which covers a load that
						// finished after the earlier check.
						if (FriendManager.m_friendsLoaded) {
							FriendManager
									.notifyFriendUpdateDone(m_serverManager);
						}
					}
				} else {
					m_friendAdapter.setFriends(friends);
				}
			} else {
				Friend[] friends = Util.m_saveData.getFriends(
						Friend.EWhichFriends.ALL_FRIENDS, false);
				// An empty cache triggers a refresh, which is throttled; otherwise the cached list
				// is shown directly.
				if (friends.length == 0) {
					setFriendListener();
					refreshFriends(getActivity());
				} else {
					if (m_noInvites != null) {
						m_noInvites.setVisibility(View.GONE);
					}
					m_friendAdapter.setFriends(friends);
				}
			}
		}

		protected void restoreInstanceState(Bundle savedInstanceState) {
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			final Friend f = m_friendAdapter.getFriend(position);
			// Chat-invite mode opens a chat with the friend, adding room and chat entry only when
			// a room id was passed. Otherwise the friend is serialized into ProfileActivity.
			if (getFriendActivity().m_chatInviteMode) {
				final Intent intent = new Intent();
				intent.setClassName("com.valneno.imvu2go",
						"com.valneno.imvu2go.ChatActivity");
				intent.putExtra("chat", f.userId);
				if (m_roomId != 0) {
					intent.putExtra("room", m_roomId);
					intent.putExtra("chatEntry", m_currentChat);
				}
				startActivity(intent);
			} else {
				final Intent intent = new Intent();
				intent.setClassName("com.valneno.imvu2go",
						"com.valneno.imvu2go.ProfileActivity");
				intent.putExtra("friend", FriendManager.serializeFriend(f));
				startActivity(intent);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	}
}
