/*
 * Feeds an adapter view with giftwrap images taken from an array set by setGiftwrap. Each cell is
 * a bare ImageView whose bitmap comes from Util.m_cache, with a minimum height read once from the
 * wishlist_image_height dimension.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class GiftwrapAdapter extends BaseAdapter {
	Activity	m_activity;
	/**
	 * Null until setGiftwrap is called, and getCount reports 0 while it is null.
	 */
	Giftwrap[]	m_giftwrap=null;
	int			m_minimumHeight=0;		// this sets the minimum height of the image
	
	public GiftwrapAdapter(Activity activity) {
		m_activity = activity;
		m_minimumHeight = m_activity.getResources().getDimensionPixelSize(R.dimen.wishlist_image_height);
	}

	@Override
	public int getCount() {
		return m_giftwrap == null ? 0 : m_giftwrap.length;
	}

	/**
	 * Keeps the caller's array as it is and does not call notifyDataSetChanged.
	 */
	public void setGiftwrap(Giftwrap[] giftwrap) {
		m_giftwrap = giftwrap;
	}
	
	@Override
	public Object getItem(int position) {
		return m_giftwrap != null && position < m_giftwrap.length ? m_giftwrap[position] : null;
	}

    @Override
    public long getItemId(int position) { return 0; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Rows are created here as ImageViews, so the cast below holds for any row this adapter
		// produced and the view hands back.
		if (rowView == null) {
			rowView = new ImageView(m_activity);
			rowView.setMinimumHeight(m_minimumHeight);
		}
		ImageView iv = (ImageView)rowView;
		Giftwrap item = m_giftwrap[position];
		Util.m_cache.setBitmap(m_activity, item.m_url, iv);
		return rowView;
	}

}
