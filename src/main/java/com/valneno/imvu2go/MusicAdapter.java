/*
 * Backs a list of music gifts. setMusic replaces the whole list while holding a lock on it, then
 * notifies the view. getView fills a recycled music_item row through the MusicWrapper kept in its
 * tag and loads the cover image through Util.m_cache. A position past the end yields no row.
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

public class MusicAdapter extends BaseAdapter {
	private List<Gift> m_music = new ArrayList<Gift>();
    Activity m_activity;
    Resources m_r;
    
    public MusicAdapter(Activity activity) {
        m_activity = activity;
        m_r = activity.getResources();
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids carry no identity.
        return 0;
    }
    
    Gift getMusic(int index) {
    	return ((index >= 0) && (index < m_music.size())) ? m_music.get(index) : null;
    }

	public void setMusic(List<Gift> newMusicList) {
		synchronized (m_music) {
			m_music.clear();
			m_music.addAll(newMusicList);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Works like the List overload but copies the array one element at a time; an empty array
	 * leaves the list empty.
	 */
	public void setMusic(Gift[] newMusicList) {
		synchronized (m_music) {
			m_music.clear();
			for (int i = 0; i < newMusicList.length; i++) {
				m_music.add(newMusicList[i]);
			}
		}
		notifyDataSetChanged();
	}

    /**
     * Caches a row's child views so a recycled row is filled without looking them up again.
     */
    static class MusicWrapper {
    	ImageView album_cover;
        TextView artist;
        TextView track;
        TextView album;
        TextView cost;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = m_activity.getLayoutInflater();
	                MusicWrapper music = new MusicWrapper();
	                rowView = inflater.inflate(R.layout.music_item, null);
	                music.album_cover = (ImageView) rowView.findViewById(R.id.album_cover);
	                music.artist = (TextView) rowView.findViewById(R.id.artist);
	                music.track = (TextView) rowView.findViewById(R.id.track);
	                music.album = (TextView) rowView.findViewById(R.id.album);
	                music.cost = (TextView) rowView.findViewById(R.id.price);
		            rowView.setTag(music);
            }
            MusicWrapper mw = (MusicWrapper) rowView.getTag();

            synchronized(m_music) {
	            // The size check runs under the same lock as setMusic, so the list cannot shrink
	            // between the check and the get.
	            if (position < m_music.size()) {
	            	Gift m = m_music.get(position);
	        		Util.m_cache.setBitmap(m_activity, m.m_imageURL, mw.album_cover);
	        		mw.album.setText(m.m_album);
	        		mw.artist.setText(m.m_artist);
	        		mw.track.setText(m.m_title);
	        		// The gift_cost string is a format pattern, filled with m_cost in the device's
	        		// default locale.
	        		mw.cost.setText(String.format(Locale.getDefault(), m_r.getString(R.string.gift_cost), m.m_cost));
            	} else {
            		rowView = null;
            	}
            }
    		return(rowView);
    }

	@Override
	public int getCount() {
		synchronized (m_music) {
			return m_music.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (m_music) {
	    	return (position >= 0) && (position < m_music.size()) ? m_music.get(position) : null;
		}
	}
}
