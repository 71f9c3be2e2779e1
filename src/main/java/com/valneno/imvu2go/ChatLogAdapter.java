/*
 * Supplies a chat list view with rows built from ChatEvent objects held in one list. Events are
 * appended through addChatEvent or addChatEvents while holding a lock on that list, and each
 * append calls notifyDataSetChanged. getView chooses between two layouts: a bare text row for
 * "left" events and a wrapped row with name, faces, message bubble and abuse icon for the rest.
 * getItemId doubles as the view type, so a recycled view always matches the event's layout. Each
 * sender id is given a bubble colour slot the first time one of its rows is drawn, cycling through
 * twenty backgrounds held in static state.
 */
package com.valneno.imvu2go;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatLogAdapter extends BaseAdapter
{
    Activity m_activity;
    Resources m_r;

    /**
     * Caches the child views of a normal chat row so a recycled row can skip the findViewById
     * lookups; the abuse icon's tag points back to this same wrapper.
     */
    public static class ChatWrapper
    {
        TextView avatarName;
        ImageView friendFace;
        ImageView myFace;
        TextView text;
        ImageView abuse;
        int position;
    }


    /**
     * Twenty bubble backgrounds, indexed by the colour slot stored per sender in m_chatColorMap.
     */
    final static int[] m_chatColorResources = {
            R.drawable.chat_text_rect_1,
            R.drawable.chat_text_rect_2,
            R.drawable.chat_text_rect_3,
            R.drawable.chat_text_rect_4,
            R.drawable.chat_text_rect_5,
            R.drawable.chat_text_rect_6,
            R.drawable.chat_text_rect_7,
            R.drawable.chat_text_rect_8,
            R.drawable.chat_text_rect_9,
            R.drawable.chat_text_rect_10,
            R.drawable.chat_text_rect_11,
            R.drawable.chat_text_rect_12,
            R.drawable.chat_text_rect_13,
            R.drawable.chat_text_rect_14,
            R.drawable.chat_text_rect_15,
            R.drawable.chat_text_rect_16,
            R.drawable.chat_text_rect_17,
            R.drawable.chat_text_rect_18,
            R.drawable.chat_text_rect_19,
            R.drawable.chat_text_rect_20};

    /**
     * Static and refilled by every constructor; its length of 20 sets where m_currentChatColor
     * wraps back to zero.
     */
    final static Drawable[] m_chatBackgrounds = new Drawable[20];

    /**
     * Maps a sender's from_id to a colour slot; because it is static, a sender keeps its colour
     * across adapter instances.
     */
    @SuppressLint("UseSparseArrays")
    final static Map<Integer, Integer> m_chatColorMap = new HashMap<Integer, Integer>();

    final ArrayList<ChatEvent> m_chatEvents = new ArrayList<ChatEvent>();
    /**
     * Next colour slot to hand out, kept in the range 0 to 19 by the wrap in getView.
     */
    int m_currentChatColor = 0;

    public ChatLogAdapter(Activity activity)
    {
        m_activity = activity;
        m_r = m_activity.getResources();
        // The fixed bound of 20 relies on both arrays holding exactly twenty entries.
        for (int i = 0; i < 20; i++) {
            m_chatBackgrounds[i] = m_r.getDrawable(m_chatColorResources[i]);
        }
    }

    ArrayList<ChatEvent> getChatEvents()
    {
        return m_chatEvents;
    }

    public void addChatEvents(ArrayList<ChatEvent> evs)
    {
        // Appends under the list's lock so two threads adding at once cannot interleave their
        // adds.
        synchronized (m_chatEvents) {
            for (int i = 0; i < evs.size(); i++) {
                m_chatEvents.add(evs.get(i));
            }
        }

        // Notification is made after the lock is released, so the list view's redraw does not run
        // inside the lock.
        notifyDataSetChanged();
    }

    public void addChatEvent(ChatEvent ev)
    {
        synchronized (m_chatEvents) {
            m_chatEvents.add(ev);
        }

        notifyDataSetChanged();
    }

    public int getCount()
    {
        return m_chatEvents.size();
    }

    /**
     * An index past the end yields null rather than an exception.
     */
    public Object getItem(int i)
    {
        if (i < m_chatEvents.size()) {
            return m_chatEvents.get(i);
        }
        return null;
    }

    /**
     * Returns 1 for a "left" event and 0 for all others; getItemViewType reuses this value, so it
     * must stay below getViewTypeCount().
     */
    public long getItemId(int i)
    {
        if (i < m_chatEvents.size()) {
            ChatEvent ce = m_chatEvents.get(i);
            if (ce.left) {
                return 1;
            }
        }
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChatEvent ce = m_chatEvents.get(position);

        // Example: senders 5, 9, 5 drawn in that order get slots 0, 1 and then 0 again; the 21st
        // distinct sender wraps around to slot 0 and shares a colour with the first.
        if (!m_chatColorMap.containsKey(ce.from_id)) {
            m_chatColorMap.put(ce.from_id, m_currentChatColor++);
            if (m_currentChatColor == m_chatBackgrounds.length) {
                m_currentChatColor = 0;
            }
        }

        View rowView = convertView;
        // A new row is inflated only when there is no recycled view; since the view type separates
        // "left" rows from the rest, a recycled view already has the right layout.
        if (rowView == null) {
            LayoutInflater inflater = m_activity.getLayoutInflater();

            if (ce.left) {
                rowView = inflater.inflate(R.layout.chat_left_item, null);
            } else {
                ChatWrapper cw = new ChatWrapper();
                rowView = inflater.inflate(R.layout.chat_item, null);
                cw.avatarName = (TextView)rowView.findViewById(R.id.name);
                cw.friendFace = (ImageView)rowView.findViewById(R.id.friend_face);
                cw.myFace = (ImageView)rowView.findViewById(R.id.user_face);
                cw.text = (TextView)rowView.findViewById(R.id.chat_text);
                cw.abuse = (ImageView)rowView.findViewById(R.id.abuse);
                rowView.setTag(cw);
                cw.abuse.setTag(cw);
            }
        }

        if (ce.left) {
            // The "left" layout's root is itself a TextView, filled from the left_chat string with
            // the event text as its argument.
            TextView tv = (TextView)rowView;
            tv.setText(m_r.getString(R.string.left_chat, ce.text));
        } else {
            ChatWrapper cw = (ChatWrapper)rowView.getTag();
            // The user's own message hides the name, abuse icon and friend face, and shows the
            // user's own face only when an image url is present.
            if (ce.me) {
                cw.avatarName.setVisibility(View.GONE);
                cw.abuse.setVisibility(View.GONE);
                cw.friendFace.setVisibility(View.GONE);
                if (ce.url != null) {
                    cw.myFace.setVisibility(View.VISIBLE);
                    Util.m_cache.setBitmap(m_activity, ce.url, cw.myFace);
                } else {
                    cw.myFace.setVisibility(View.GONE);
                }

                cw.text.setBackgroundResource(R.drawable.chat_text_rect_me);
                cw.text.setTextColor(m_r.getColor(R.color.chat_text_color));
            } else if (ce.name != null) {
                cw.avatarName.setVisibility(View.VISIBLE);
                cw.avatarName.setText(ce.name);
                cw.abuse.setVisibility(View.VISIBLE);
                cw.myFace.setVisibility(View.GONE);
                if (ce.url != null) {
                    Util.m_cache.setBitmap(m_activity, ce.url, cw.friendFace);
                    cw.friendFace.setVisibility(View.VISIBLE);
                } else {
                    cw.friendFace.setVisibility(View.GONE);
                }

                // The map lookup always finds a slot, because the block at the top of getView adds
                // one for any new from_id.
                cw.text.setBackgroundResource(m_chatColorResources[m_chatColorMap.get(ce.from_id)]);
                cw.text.setTextColor(m_r.getColor(R.color.chat_text_color));
            } else {
                cw.avatarName.setVisibility(View.GONE);
                cw.abuse.setVisibility(View.GONE);
                cw.myFace.setVisibility(View.GONE);
                cw.friendFace.setVisibility(View.GONE);
                // The background is cleared because a recycled row may still carry a bubble from
                // an earlier event.
                cw.text.setBackgroundDrawable(null);
                cw.text.setTextColor(m_r.getColor(R.color.chat_admin_color));
            }
            cw.text.setText(ce.text);
            // Records which list index this row now shows, so a handler holding the wrapper can
            // find its event.
            cw.position = position;
        }

        return rowView;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * The view type is the same 0 or 1 that getItemId returns.
     */
    public int getItemViewType(int position)
    {
        return (int)getItemId(position);
    }

    /**
     * Two view types: the "left" text row and the normal chat row.
     */
    public int getViewTypeCount()
    {
        return 2;
    }
}
