/*
 * Backs the birthday list, turning each Birthday into a row with thumbnail, status icons, name,
 * date, and message and gift buttons. The list is guarded by its own monitor. setBirthdays
 * replaces it wholesale from the caller's thread, addBirthday appends on the UI thread, and
 * getCount, getItem and getView read it under the same lock. An entry with a null name is drawn as
 * the single no-birthdays row with every other widget hidden.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BirthdayAdapter extends BaseAdapter
{

	Activity				m_activity	= null;
	/**
	 * Used as its own lock by the add, set, count, item and view methods; the field is never
	 * reassigned, so that lock object stays the same.
	 */
	private List<Birthday>	m_birthdays	= new ArrayList<Birthday>();

	public BirthdayAdapter(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are all 0; positions are the only identity.
		return 0;
	}

	/**
	 * Unlike getItem, reads without the list lock; returns null for an out-of-range index.
	 */
	Birthday getBirthday(int index)
	{
		if (index >= 0 && index < m_birthdays.size())
			return m_birthdays.get(index);
		else
			return null;
	}

	/**
	 * Appends on the UI thread, under the list lock, and notifies the list view.
	 */
	public void addBirthday(boolean available, String name, String when)
	{
		final Birthday m = new Birthday();
		m.m_available = available;
		m.m_name = name;
		m.m_when = when;
		// The entry is built on the calling thread; only the list change and notification are
		// posted to the UI thread.
		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				synchronized(m_birthdays)
				{
					m_birthdays.add(m);
				}
				notifyDataSetChanged();
			}
		});
	}

	public void setBirthdays(List<Birthday> newBirthdayList)
	{
		synchronized(m_birthdays)
		{
			m_birthdays.clear();
			m_birthdays.addAll(newBirthdayList);
		}
		
		// Notifies on the caller's thread; BirthdayFragment calls this from its parse step.
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		BirthdayWrapper birthday;

		// Calling getLayout inflator is slow so we'll only do it when we must
		if (v == null)
		{
			LayoutInflater inflater = m_activity.getLayoutInflater();
			birthday = new BirthdayWrapper();

			v = inflater.inflate(R.layout.birthday_list_item, null);

			birthday.icon = (ImageView) v.findViewById(R.id.thumbnail);
			birthday.available = (ImageView) v.findViewById(R.id.available);
			birthday.vip = (ImageView) v.findViewById(R.id.vip);
			birthday.ap = (ImageView) v.findViewById(R.id.ap);
			birthday.name = (TextView) v.findViewById(R.id.name);
			birthday.when = (TextView) v.findViewById(R.id.when);
			birthday.no_birthdays = (TextView) v.findViewById(R.id.no_birthdays);
			
			birthday.message_button = (Button) v.findViewById(R.id.message);
			birthday.send_gift_button = (Button) v.findViewById(R.id.send_gift);
			
			v.setTag(birthday);
		}
		BirthdayWrapper mw = (BirthdayWrapper) v.getTag();

		synchronized (m_birthdays)
		{
			// A position past the list, possible if the list shrank since getCount, returns a null
			// view.
			if (position < m_birthdays.size())
			{
				final Birthday m = m_birthdays.get(position);
				if ( m.m_name == null )
				{
					// No birthdays. Show error text, hide everything else.
					mw.icon.setVisibility(View.INVISIBLE);
					mw.no_birthdays.setVisibility(View.VISIBLE);
					mw.available.setVisibility(View.INVISIBLE);
					mw.ap.setVisibility(View.INVISIBLE);
					mw.vip.setVisibility(View.INVISIBLE);
					mw.name.setVisibility(View.INVISIBLE);
					mw.when.setVisibility(View.INVISIBLE);
					mw.message_button.setVisibility(View.INVISIBLE);
					mw.send_gift_button.setVisibility(View.INVISIBLE);
				}
				else
				{
					// Show all the birthday data
					mw.message_button.setVisibility(View.VISIBLE);
					mw.send_gift_button.setVisibility(View.VISIBLE);
					mw.no_birthdays.setVisibility(View.INVISIBLE);
					// A row recycled from the placeholder has these hidden.
					mw.icon.setVisibility(View.VISIBLE);
					mw.name.setVisibility(View.VISIBLE);
					mw.when.setVisibility(View.VISIBLE);
	
					// Without an avpic_url, a 160x120 scaled image URL is built from the customer
					// id and stored on the entry, so it is derived only once.
					if (m.m_iconURL == null)
						m.m_iconURL = ServerManager.getScaledImageURL(m.m_id, 160, 120);
					
					Util.m_cache.setBitmap(m_activity, m.m_iconURL, mw.icon);
	
	
					// Each flag sets its icon both ways because a recycled row may still show the
					// previous entry's icons.
					if (m.m_available)
						mw.available.setVisibility(View.VISIBLE);
					else
						mw.available.setVisibility(View.INVISIBLE);
					if (m.m_ap)
						mw.ap.setVisibility(View.VISIBLE);
					else
						mw.ap.setVisibility(View.INVISIBLE);
					if (m.m_vip)
						mw.vip.setVisibility(View.VISIBLE);
					else
						mw.vip.setVisibility(View.INVISIBLE);
	
					mw.when.setText(m.m_when);
					mw.name.setText(m.m_name);
	
					// Listeners are rebound on every bind so a recycled row's buttons act on the
					// entry now shown. Both open the message editor for m.m_name and m.m_id; the
					// gift button also passes add_gift=true.
					mw.send_gift_button.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View button)
						{
							Intent intent = new Intent();
							intent.setClass(m_activity, MessagesActivity.MessageEditActivity.class);
							intent.putExtra("message_recipient", m.m_name);
							intent.putExtra("message_recipient_id", m.m_id);
							intent.putExtra("add_gift", true);
							m_activity.startActivity(intent);
						}
					});
					mw.message_button.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View button)
						{
							Intent intent = new Intent();
							intent.setClass(m_activity, MessagesActivity.MessageEditActivity.class);
							intent.putExtra("message_recipient", m.m_name);
							intent.putExtra("message_recipient_id", m.m_id);
							m_activity.startActivity(intent);
						}
					});
				}
			}
			else
			{
				v = null;
			}
			return v;
		}

	}

	/**
	 * Row view holder kept in the view's tag.
	 */
	static class BirthdayWrapper
	{
		ImageView	icon;
		ImageView	available;
		ImageView	vip;
		ImageView	ap;
		TextView	name;
		TextView	when;
		TextView	no_birthdays;
		Button		message_button;
		Button		send_gift_button;
	}

	@Override
	public int getCount()
	{
		synchronized(m_birthdays)
		{
			return m_birthdays.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		synchronized(m_birthdays)
		{
			// Out-of-range positions give null rather than throwing.
			if(position >= 0 && position < m_birthdays.size())
			{
				return m_birthdays.get(position);
			}
			else
			{
				return null;
			}
			
		}
	}
}
