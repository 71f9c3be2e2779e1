/*
 * Supplies friend suggestions to an auto-complete text field, one row per matching friend. The
 * Filter runs the lookup through Util.m_saveData.getFriendsLike on Android's filter worker thread.
 * publishResults then swaps the matched array in under the adapter's lock on the UI thread and
 * notifies observers. getCount, getItem and getView read that array under the same lock. Until the
 * first filter result arrives, the adapter reports zero rows.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Host activity, used for the toast, the layout inflater and as context for the image cache.
	 */
	Activity  m_activity = null;
	Filter    m_filter = null;

	/**
	 * Latest filter result; null before the first filtering, which getCount reports as zero rows.
	 */
	Friend[] m_friends = null;
	
	public AutoCompleteAdapter(Activity a)
	{
		m_activity = a;
		
		// Shows the friends_loading notice when the FriendManager flag says avatars haven't loaded
		// yet.
		if(FriendManager.m_friendAvatarsLoaded == false)
			Toast.makeText(m_activity, R.string.friends_loading, Toast.LENGTH_LONG).show();

		m_filter = new ACFilter();
	}
	
	@Override
	public synchronized int getCount()
	{
		return (m_friends != null ? m_friends.length : 0);
	}

	@Override
	public synchronized Object getItem(int position)
	{
		return (m_friends != null ? m_friends[position] : null);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row has id 0; hasStableIds returns false to match.
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent)
	{
		View v = convertview;

		// Calling getLayout inflator is slow so we'll only do it when we must
		if (v == null)
		{
	      v = m_activity.getLayoutInflater().inflate(R.layout.auto_complete_list_item, null);
	
			AutoCompleteViewWrapper viewWrapper = new AutoCompleteViewWrapper();
	
			viewWrapper.icon = (ImageView) v.findViewById(R.id.thumbnail);
			viewWrapper.name = (TextView) v.findViewById(R.id.name);
			viewWrapper.vip = (ImageView) v.findViewById(R.id.vip);
			viewWrapper.ap = (ImageView) v.findViewById(R.id.ap);
	
	        v.setTag(viewWrapper);
		}
      AutoCompleteViewWrapper viewWrapper = (AutoCompleteViewWrapper) v.getTag();
      	
      	synchronized(this)
      	{
			// The array can be replaced between getCount and getView, so a position past its end
			// draws an empty row instead of failing.
			if (position < m_friends.length)
			{
				Friend f = m_friends[position];
	
				viewWrapper.name.setText(f.name);
	
				viewWrapper.icon.setVisibility(View.VISIBLE);
				// Hands the view to the shared image cache with the friend's small image URL.
				Util.m_cache.setBitmap(m_activity, f.getSmallImage(), viewWrapper.icon);
				
				viewWrapper.vip.setVisibility(f.hasVIP ? View.VISIBLE : View.INVISIBLE);
				viewWrapper.ap.setVisibility(f.hasAP ? View.VISIBLE : View.INVISIBLE);
			}
			else
			{
				viewWrapper.name.setText("");
				viewWrapper.icon.setVisibility(View.INVISIBLE);
				viewWrapper.vip.setVisibility(View.INVISIBLE);
				viewWrapper.ap.setVisibility(View.INVISIBLE);
			}
	      	
      	}
		
		
		  return v;
	}

	@Override
	public Filter getFilter()
	{
		return m_filter;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	private class ACFilter extends Filter
	{
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults fr = new FilterResults();
			fr.values = Util.m_saveData.getFriendsLike(constraint);
			return fr;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			synchronized(AutoCompleteAdapter.this)
			{
				// The lock pairs with the reads in getCount, getItem and getView, so none of them
				// sees the array change mid-use.
				m_friends = (Friend [])results.values;
			}
			notifyDataSetChanged();
		}
		
	}
	
   /**
    * Holds a row's child views in its tag so recycled rows skip findViewById.
    */
   private static class AutoCompleteViewWrapper
   {
      ImageView icon = null;
      TextView name = null;
      ImageView vip = null;
      ImageView ap = null;
   }

}
