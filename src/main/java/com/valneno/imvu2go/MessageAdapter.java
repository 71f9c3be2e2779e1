/*
 * Backs a list view of chat messages held in one ArrayList that serves as both the data and the
 * lock. Every read or change of the list runs inside synchronized (m_messages), and each change
 * then calls notifyDataSetChanged so the list redraws. getItemId maps each message to one of three
 * row kinds, and getItemViewType reuses that value. An ordinary row is built from
 * message_list_item and filled through a MessageWrapper kept in the row's tag, while a row for a
 * message flagged more uses the messages_load_more layout. Deleting a row also asks ServerManager
 * to delete that message by its id.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	/**
	 * It is never reassigned, so it can safely be locked on; setMessages copies into it rather
	 * than replacing it.
	 */
	private List<Message> m_messages = new ArrayList<Message>();
    Activity m_activity;
    
    public MessageAdapter(Activity activity) {
        m_activity = activity;
    }
    
    @Override
    public long getItemId(int position) {
    	synchronized (m_messages) {
    		if ((position >= 0) && (position < m_messages.size())) {
    			Message m = m_messages.get(position); 
    			if (m.newChat) {
    				return 1L;
    			}
    			if (m.more) {
    				return 2L;
    			}
    		}
    	}
        return 0L;
    }
    
    /**
     * Returns null instead of throwing when index is negative or not less than the size.
     */
    Message getMessage(int index) {
    	Message m;
    	synchronized (m_messages) {
    		if ((index >= 0) && (index < m_messages.size())) {
    			m = m_messages.get(index); 
    		} else {
    			m = null;
    		}
    	}
        return m;
    }

    /**
     * Builds a Message from just these four fields, leaves the rest at their defaults, and appends
     * it.
     */
    public void addMessage(boolean available, 
							String name, 
							String prettyTimestamp, 
							String excerpt) {

        Message m = new Message();
        m.isOnline = available;
        m.name = name;
        m.prettyTimestamp = prettyTimestamp;
        m.excerpt = excerpt;
        addMessage(m);
    }

    public void addMessage(Message m) {
    	synchronized (m_messages) {
            m_messages.add(m);
    	}
        notifyDataSetChanged();
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return (int)getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }
    
    public void setMessages(List<Message> newMessageList) {
    	synchronized(m_messages) {
	    	// getMessages hands out this very list, so passing it back would make clear() empty
	    	// the source before addAll copies it. The identity check skips the copy and only
	    	// notifies.
	    	if (m_messages != newMessageList) {
		    	m_messages.clear();
		    	m_messages.addAll(newMessageList);
	    	}
    	}
        notifyDataSetChanged();
    }
    
    /**
     * Holds a row's child views so a recycled row needs no new findViewById calls. As a
     * FriendDetailUpdate it can also refresh the name and online marker from a Friend, and it
     * keeps the old name when the Friend has none.
     */
    static class MessageWrapper implements FriendDetailUpdate {
    	ImageView icon;
        ImageView available;
        TextView name;
        TextView date;
        TextView excerpt;
		@Override
		public void setDetails(Friend f) {
	    	if (f.name != null) {
	    		name.setText(f.name);
	    	}
      		if (f.isOnline) {
      			available.setVisibility(View.VISIBLE);
      		} else {
      			available.setVisibility(View.INVISIBLE);
      		}
		}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Message m = null;
    	
    	synchronized(m_messages) {
            if (position < m_messages.size())
            	m = m_messages.get(position);
		}
    	
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = m_activity.getLayoutInflater();
                // Only ordinary rows get a MessageWrapper tag; rows for messages flagged more are
                // inflated fresh below on every call.
                if (!m.more) {
	                MessageWrapper mw = new MessageWrapper();
	                rowView = inflater.inflate(R.layout.message_list_item, null);
	                mw.icon = (ImageView) rowView.findViewById(R.id.thumbnail);
	                mw.available = (ImageView) rowView.findViewById(R.id.available);
	                mw.name = (TextView) rowView.findViewById(R.id.name);
	                mw.date = (TextView) rowView.findViewById(R.id.date);
	                mw.excerpt = (TextView) rowView.findViewById(R.id.excerpt);
		            rowView.setTag(mw);
                }
            }
            if (m.more) {
                rowView = m_activity.getLayoutInflater().inflate(R.layout.messages_load_more, null);
            } else {
	            MessageWrapper mw = (MessageWrapper) rowView.getTag();
	
	            if (position < m_messages.size()) {
			        if (m.iconURL != null) {
			        	mw.icon.setVisibility(View.VISIBLE);
				    	Util.m_cache.setBitmap(m_activity, m.iconURL, mw.icon);
			        } else {
			        	// GONE frees the icon's space when there is no URL, while the online
			        	// marker below uses INVISIBLE and keeps its space.
			        	mw.icon.setVisibility(View.GONE);
			        }
		        	if (m.isOnline) {
		        		mw.available.setVisibility(View.VISIBLE);
		        	} else {
		        		mw.available.setVisibility(View.INVISIBLE);
		        	}
		        	mw.excerpt.setText(m.excerpt);
		        	mw.date.setText(m.prettyTimestamp);
		        	mw.name.setText(m.name);
	            } else {
	            	rowView = null;
	            }
            }

            return rowView;
    
    }

	@Override
	public int getCount() {
		synchronized (m_messages) {
			return m_messages.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (m_messages) {
	    	Object o;
	    	if ((position >= 0) && (position < m_messages.size())) {
	    		o = m_messages.get(position);
	    	} else {
	    		o = null;
	    	}
	    	return o;
		}
	}

	public void deleteMessage(int index) {
		Message m = null;
		synchronized (m_messages) {
			// An out-of-range index removes nothing and sends no server request.
			if ((index >= 0) && (index < m_messages.size())) {
				m = m_messages.get(index);
				m_messages.remove(index);
			}
		}
		if (m != null) {
			// The notify and the server call happen outside the lock, after the local removal.
			notifyDataSetChanged();
			ServerManager sm = ServerManager.getInstance(m_activity);
			sm.deleteMessage(m.messageId);
		}
	}
	
	public List<Message> getMessages() {
		return m_messages;
	}
}
