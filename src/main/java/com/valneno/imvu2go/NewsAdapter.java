/*
 * Backs a list view with news items kept in one list, and every read and write of that list locks
 * on it. addNews builds an item and appends it on the UI thread before notifying the view, while
 * setNews replaces the whole contents. getView, getCount, getItem and getNews all read under the
 * same lock, and getItem and getNews return null for an index out of range. Each row is inflated
 * once and then recycled, with its text views kept in a NewsWrapper stored in the view's tag.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
	/**
	 * Serves as both the data and the lock object; the shown code never reassigns it, so every
	 * synchronized block uses the same monitor.
	 */
	private List<News> m_news = new ArrayList<News>();
	Activity m_activity;

	public NewsAdapter(Activity activity) {
		m_activity = activity;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids can't tell rows apart.
		return 0;
	}

	News getNews(int index) {
		News rc = null;

		// The bounds check and the get run under the lock, so a concurrent setNews can't shrink
		// the list between them.
		synchronized (m_news) {
			if (index >= 0 && index < m_news.size()) {
				rc = m_news.get(index);
			}
		}

		return rc;
	}

	/**
	 * Adds on the UI thread and notifies the list view, so its count never changes unannounced
	 * while it shows the list.
	 */
	public void addNews(String title, String ago, String teaser, String body) {
		final News m = new News();
		m.m_title = title;
		m.m_body = body;
		m.m_teaser = teaser;
		m.m_postedAgo = ago;

		// The item is built on the caller's thread, and only the append and notify are posted, so
		// the list view sees the new count together with the notification.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (m_news) {
					m_news.add(m);
				}
				notifyDataSetChanged();
			}
		});
	}

	public void setNews(List<News> newNewsList) {
		synchronized (m_news) {
			m_news.clear();
			// Copies the entries into the existing list instead of keeping the caller's list, so
			// the lock object stays the same and later changes to newNewsList don't reach the
			// adapter.
			m_news.addAll(newNewsList);
		}
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's three TextViews so a recycled row skips its findViewById lookups.
	 */
	static class NewsWrapper {
		TextView title;
		TextView posted;
		TextView teaser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			NewsWrapper news = new NewsWrapper();

			rowView = inflater.inflate(R.layout.news_list_item, null);
			news.title = (TextView) rowView.findViewById(R.id.title);
			news.posted = (TextView) rowView.findViewById(R.id.postedAgo);
			news.teaser = (TextView) rowView.findViewById(R.id.teaser);
			rowView.setTag(news);
		}

		// A recycled row already carries the wrapper set when it was first inflated.
		NewsWrapper mw = (NewsWrapper) rowView.getTag();
		synchronized (m_news) {
			// If the list shrank after the view read getCount, a position past the end returns
			// null instead of a filled row.
			if (position < m_news.size()) {
				News m = m_news.get(position);
				mw.title.setText(m.m_title);
				mw.posted.setText(m.m_postedAgo);
				mw.teaser.setText(m.m_teaser);
			} else {
				rowView = null;
			}
		}

		return rowView;
	}

	@Override
	public int getCount() {
		synchronized (m_news) {
			return m_news.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (m_news) {
			Object o = null;

			if (position >= 0 && position < m_news.size()) {
				o = m_news.get(position);
			}

			return o;
		}
	}
}
