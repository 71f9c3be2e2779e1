/*
 * Backs a list view of gifts, where each row shows the gift's image, title and formatted cost,
 * with title and cost colored by whether the cost exceeds ServerManager.m_wealthCredits. Callers
 * replace the whole list through either setGifts overload, which swap the contents under a lock on
 * the list and then call notifyDataSetChanged so the view re-reads getCount and getView. addGift
 * appends one gift without that notification. Rows are inflated once and reused, with a
 * GiftWrapper tag caching the three child views, and images are loaded through
 * Util.m_cache.setBitmap into each row's ImageView.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GiftAdapter  extends BaseAdapter {
	/**
	 * The list object itself is the lock for the setGifts, getView, getCount and getItem blocks,
	 * and it is never reassigned here.
	 */
	private List<Gift>	m_gifts = new ArrayList<Gift>();
	Activity		m_activity;
	Resources		m_r;
	
	public GiftAdapter(Activity activity) {
		m_activity =activity;
		m_r = m_activity.getResources();
	}

    @Override
    public long getItemId(int position) { return 0; }
    
	/**
	 * Returns null instead of throwing for an index outside 0..size-1, for example -1 or size.
	 */
	Gift getGift(int index) {
		return index >= 0 && index < m_gifts.size() ? m_gifts.get(index) : null;
	}
    
	/**
	 * Appends without calling notifyDataSetChanged, so an attached view only shows the new gift
	 * after a later notification.
	 */
	public void addGift(String title, String imageURL, int cost) {
		Gift gift = new Gift();
		gift.m_title = title;
		gift.m_imageURL = imageURL;
		gift.m_cost = cost;
		m_gifts.add(gift);
	}
	
	/**
	 * Copies the elements into the adapter's own list rather than keeping newGiftList, so later
	 * changes to the caller's list do not show up. The notification runs after the lock is
	 * released.
	 */
	public void setGifts(List<Gift> newGiftList) {
		synchronized(m_gifts) {
			m_gifts.clear();
			m_gifts.addAll(newGiftList);
		}
		notifyDataSetChanged();
	}

	
	
	public void setGifts(Gift[] newGiftList) {
		synchronized(m_gifts) {
			m_gifts.clear();
			for (int i = 0; i < newGiftList.length; i++) {
				m_gifts.add(newGiftList[i]);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row already carries its GiftWrapper tag, so only a freshly inflated row needs
		// the findViewById lookups.
		if (rowView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			GiftWrapper holder = new GiftWrapper();
			rowView = inflater.inflate(R.layout.gift_item, null);
			holder.image = (ImageView) rowView.findViewById(R.id.image);
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.cost = (TextView) rowView.findViewById(R.id.cost);
			rowView.setTag(holder);
		}
		GiftWrapper holder = (GiftWrapper)rowView.getTag();
		synchronized(m_gifts) {
			if (position < m_gifts.size()) {
				Gift gift = m_gifts.get(position);
				
				Util.m_cache.setBitmap(m_activity, gift.m_imageURL, holder.image);
				holder.title.setText(gift.m_title);
				// The gift_cost string is a format pattern, filled with the integer cost using the
				// device locale.
				holder.cost.setText(String.format(Locale.getDefault(), m_r.getString(R.string.gift_cost), gift.m_cost));
				// gifts the user can't afford are shown in the disabled color
				int color;
				// A cost equal to the balance counts as affordable: with 100 credits, a 100-credit
				// gift is shown enabled and a 101-credit gift disabled.
				if (gift.m_cost > ServerManager.m_wealthCredits) {
					color = m_r.getColor(R.color.gift_disabled);
				} else {
					color = m_r.getColor(R.color.gift_enabled);
				}
				holder.cost.setTextColor(color);
				holder.title.setTextColor(color);
			} else {
				rowView = null;
			}
			return rowView;
		}
	}
	
	@Override
	public int getCount() {
		synchronized(m_gifts) {
			return m_gifts.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized(m_gifts) {
			return position >= 0 && position < m_gifts.size() ? m_gifts.get(position) : null;
		}
	}

	/**
	 * View holder stored as the row's tag, so getView can rebind a reused row without searching
	 * its layout again.
	 */
	static class GiftWrapper {
		ImageView		image;
		TextView		title;
		TextView		cost;
	}

}
