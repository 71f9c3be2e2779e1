/*
 * Backs both friend lists with one list of Friend objects, guarded by synchronizing on that list.
 * Each setFriends call replaces the whole contents and then notifies the list view. getView
 * inflates a request row or a plain row according to m_invite, caches the row's child views in a
 * FriendWrapper tag, and fills them from the Friend at that position.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendAdapter extends BaseAdapter {
	boolean m_invite = false;
	private List<Friend> m_friends = new ArrayList<Friend>();
	Activity m_activity;

	public FriendAdapter(Activity activity) {
		m_activity = activity;
	}

	public FriendAdapter(Activity activity, boolean invite) {
		m_activity = activity;
		m_invite = invite;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every row reports 0.
		return 0;
	}

	/**
	 * Returns null for an out-of-range index; callers treat null as a stale row.
	 */
	Friend getFriend(int index) {
		if (index < 0 || index >= m_friends.size()) {
			return null;
		}
		return m_friends.get(index);
	}

	public void addFriend(boolean available, String name) {
		final Friend m = new Friend();
		m.isOnline = available;
		m.name = name;
		m_friends.add(m);
	}

	public void setFriends(List<Friend> newFriendList, boolean onlineOnly) {
		synchronized (m_friends) {
			m_friends.clear();
			// Online-only keeps just online entries: [A online, B offline] becomes [A].
			if (onlineOnly) {
				Iterator<Friend> i = newFriendList.iterator();
				while (i.hasNext()) {
					Friend f = i.next();
					if (f.isOnline) {
						m_friends.add(f);
					}
				}
			} else {
				m_friends.addAll(newFriendList);
			}
		}
		notifyDataSetChanged();
	}

	public void setFriends(Friend[] newFriendList) {
		synchronized (m_friends) {
			m_friends.clear();
			for (int i = 0; i < newFriendList.length; ++i) {
				// Null entries are skipped, so an array of 3 with one null gives 2 rows.
				if (newFriendList[i] != null) {
					m_friends.add(newFriendList[i]);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			FriendWrapper friend = new FriendWrapper();
			if (m_invite) {
				rowView = inflater.inflate(R.layout.friend_invite_list_item,
						null);
			} else {
				rowView = inflater.inflate(R.layout.friend_list_item, null);
			}
			friend.icon = (ImageView) rowView.findViewById(R.id.thumbnail);
			friend.available = (ImageView) rowView.findViewById(R.id.available);
			friend.vip = (ImageView) rowView.findViewById(R.id.vip);
			friend.ap = (ImageView) rowView.findViewById(R.id.ap);
			friend.name = (TextView) rowView.findViewById(R.id.name);
			friend.no_friends = (TextView) rowView.findViewById(R.id.no_friends);
			friend.accept = (Button) rowView.findViewById(R.id.accept);
			friend.ignore = (Button) rowView.findViewById(R.id.ignore);
			// Also set on every bind below, because a recycled row can show a different position.
			friend.position = position;
			rowView.setTag(friend);
		}

		final FriendWrapper mw = (FriendWrapper) rowView.getTag();
		// recycled rows must point at the row they now show
		mw.position = position;
		synchronized (m_friends) {
			if (position < m_friends.size()) {
				Friend f = m_friends.get(position);
				if (f == null) {
					rowView = null;
				} else {
					mw.setFromFriend(m_activity, f);
				}
			} else {
				rowView = null;
			}
		}
		return rowView;
	}

	@Override
	public int getCount() {
		synchronized (m_friends) {
			return m_friends.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (m_friends) {
			return (position >= 0 && position < m_friends.size()) ? m_friends
					.get(position) : null;
		}
	}

}
