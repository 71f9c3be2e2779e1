/*
 * Backs a pulse list with entries fetched from ServerManager page by page and stored in
 * Util.m_saveData. queryUpdates asks for updates, passing the number of entries held, and parses
 * each thread not yet saved, with its comments, into a PulseEntry. It stores each entry, then
 * hands all saved entries, sorted newest first, to setList. setList replaces the shown list on the
 * UI thread and calls fetchIfShort. getView raises m_highestItemSeen, so scrolling toward the end
 * keeps asking for pages until ITEM_BUFFER entries lie beyond the last row shown. In comment mode
 * the adapter only shows the list it is given: refresh and queryUpdates do nothing, and row
 * backgrounds tell the parent pulse from its comments.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PulseAdapter extends BaseAdapter {
	
	/**
	 * Written only inside Runnables posted to the UI thread (setList, refresh); getView, getCount
	 * and getItem read it directly.
	 */
	ArrayList<PulseEntry> m_entries = new ArrayList<PulseEntry>();
	/**
	 * The last row shown (getView); fetching continues until ITEM_BUFFER entries beyond it are
	 * held or the server has no next page.
	 */
	int m_highestItemSeen = 0;
	/**
	 * Starts true so the first query runs. A server reply sets it from has_next_page, and refresh
	 * sets it back to true.
	 */
	private boolean m_hasNextPage = true;
	private Activity	m_activity;
	private ServerManager m_serverManager;
	/**
	 * The three row colors are read once here, so getView does no resource lookups.
	 */
	private int m_pulseBackground;
	private int m_pulseCommentBackground;
	private int m_pulseDetailBackground;
	static final int ITEM_BUFFER	= 12;
	/**
	 * Set by setCommentAdapter. When true, refresh and queryUpdates do nothing, rows hide the
	 * comment count, and the background depends on isComment. Nothing sets it back to false.
	 */
	private boolean	m_commentAdapter = false;
	
	protected static final String TAG = "IMVU2Go.PulseAdapter";
	
	public PulseAdapter(Activity activity) {
		m_activity = activity;
		m_serverManager = ServerManager.getInstance(m_activity);
        Resources r = activity.getResources();
        m_pulseBackground = r.getColor(R.color.pulse_background);
        m_pulseCommentBackground = r.getColor(R.color.pulse_comment_background);
        m_pulseDetailBackground = r.getColor(R.color.pulse_detail_background);
	}
	
	public void setCommentAdapter() {
	    m_commentAdapter = true;
	}
	
	public void refresh() {
	    if (!m_commentAdapter) {
    	    m_activity.runOnUiThread(new Runnable() {
                public void run() {
        	        // Clears the held list and the saved pulses before querying again. Otherwise
        	        // the havePulse check in queryUpdates would skip every thread already saved,
        	        // and the refreshed list would get no updated entries.
        	        m_entries.clear();
        	        m_hasNextPage = true;
        	        Util.m_saveData.clearPulses();
        	        notifyDataSetChanged();
        	        // Runs with m_entries empty, so the server is asked for the first page.
        	        queryUpdates();
                }
            });
	    }
	}
	
	private void queryUpdates() {
	    if (!m_commentAdapter) {
    		// The callback may run off the UI thread; the results reach m_entries only through
    		// setList, which posts to the UI thread.
    		m_serverManager.getPulseUpdates(0, m_entries.size(), new ServerManager.ServerResultListener() {
    			public void receiveResult(Object result, String request) {
				    // A null result, or a String result, is dropped without any message.
				    if (result != null && !(result instanceof String)) {
				        JSONObject resultMap = (JSONObject)result;
				        
				        try {
				            // A reply with an "error" key is ignored. A reply whose "result" isn't
				            // "success" stops here, and the failure is logged only when nothing is
				            // held yet.
				            if (!resultMap.has("error")) {
        				        if (!resultMap.getString("result").equals("success")) {
        				            if (m_entries.size() == 0) {
        				            	Log.e(TAG, "Failed to get pulse");
        				            }
        				            
        				            return;
        				        }
        				        
        				        m_hasNextPage = resultMap.getBoolean("has_next_page");
        				        JSONObject threadMap = resultMap.getJSONObject("threads");
        				        Iterator<String> keys = threadMap.keys();
        				        
        				        while (keys.hasNext()) {
        				            String key = keys.next();
        				            
        				            // Threads already saved are skipped, so a page that overlaps
        				            // earlier ones adds no duplicates.
        				            if (!Util.m_saveData.havePulse(key)) {
        				                PulseEntry pe = new PulseEntry();
        				                pe.threadId = key;
                                        JSONObject thread = threadMap.getJSONObject(key);
                                        pe.fillFrom(thread);
                                        // totalComments is taken from the server's count, not from
                                        // the size of the comments list built below.
                                        pe.totalComments = thread.getInt("total_comments");
                                        pe.comments = new ArrayList<PulseEntry>();
                                        
                                        try {
                                            // Comments are first read as an object keyed by
                                            // comment id and sorted oldest first. If the value is
                                            // not an object, getJSONObject throws, and the catch
                                            // reads it as an array in the server's order.
                                            JSONObject comments = thread.getJSONObject("comments");
                                            Iterator<String> commentKeys = comments.keys();
                                        
                                            while (commentKeys.hasNext()) {
                                                String commentKey = commentKeys.next();
                                                PulseEntry cpe = new PulseEntry();
                                                JSONObject comment = comments.getJSONObject(commentKey);
                                                cpe.fillFrom(comment);
                                                cpe.isComment = true;
                                                pe.comments.add(cpe);
                                            }
                                            
                                            Collections.sort(pe.comments, new Comparator<PulseEntry>() {
                                                public int compare(PulseEntry lhs, PulseEntry rhs) {
                                                    // Ascending by date, so the oldest comment comes
                                                    // first; equal dates compare as 0 and keep their
                                                    // relative order, because Collections.sort is
                                                    // stable.
                                                    return lhs.date.after(rhs.date) ? 1 :
                                                        lhs.date.before(rhs.date) ? -1 : 0;
                                                }
                                            });
                                        }
                                        catch (JSONException e) {
                                            // comments may also come as an array
                                            JSONArray comments = thread.getJSONArray("comments");

                                            for (int i = 0; i < comments.length(); i++) {
                                                JSONObject comment = comments.getJSONObject(i);
                                                PulseEntry cpe = new PulseEntry();
                                                cpe.fillFrom(comment);
                                                cpe.isComment = true;
                                                pe.comments.add(cpe);
                                            }
                                        }

                                        // Each thread is stored as soon as it is parsed, so a
                                        // JSONException in a later thread still leaves the earlier
                                        // ones saved.
                                        Util.m_saveData.addPulse(pe);
                                    }
                                }
                                
        				        List<PulseEntry> savedEntries = Util.m_saveData.getPulseEntries();
        				        
        				        if (savedEntries.size() > 1) {
        				        	// The sort works on a copy, so the list returned by
        				        	// getPulseEntries keeps its own order.
        				        	ArrayList<PulseEntry> tempList = new ArrayList<PulseEntry>(savedEntries);
        				            Collections.sort(tempList, new Comparator<PulseEntry>() {
            					            public int compare(PulseEntry lhs, PulseEntry rhs) {
            					                // Descending by date: the newest pulse comes first
            					                // in the feed.
            					                return lhs.date.after(rhs.date) ? -1 :
            					                    lhs.date.before(rhs.date) ? 1 : 0;
            					            }
            					        });
        				            setList(tempList);
        				        } else {
        				            // With zero or one entry, no sort is needed.
        				            setList(savedEntries);
        				        }
        				        
        				        // Worked example: with m_highestItemSeen at 20 and 25 saved
        				        // entries, 25 < 20 + 12, so another page is requested as long as
        				        // has_next_page was true.
        				        if (savedEntries.size() < m_highestItemSeen + ITEM_BUFFER && m_hasNextPage && !keys.hasNext()) {
        				            // too few entries stored; query another set of pulse entries
        				            queryUpdates();
        				        }
    				        }
        				} catch (JSONException e) {
        				    e.printStackTrace();
        				    // A JSONException is reported through Util.onError with the whole
        				    // reply text, and any other exception goes to FlurryAgent with only
        				    // its message.
        				    Util.onError(TAG, "JSONException reading result: " + resultMap.toString(), "Pulse error");
        				} catch (Exception e) {
        				    e.printStackTrace();
        					FlurryAgent.onError(TAG, "JSONException reading result: " + e.getMessage(), "Pulse Exception");
        				}
    				}
    			}
    		});
	    }
	}
	
	/**
	 * Copies entries into m_entries on the UI thread; the caller's list is not kept, so later
	 * changes to it don't reach the adapter.
	 */
	void setList(final List<PulseEntry> entries) {
		m_activity.runOnUiThread(new Runnable() {
            public void run() {
        		m_entries.clear();
        		m_entries.addAll(entries);
        		notifyDataSetChanged();
        		
        		// Runs after the swap, so the size it checks is that of the new list.
        		fetchIfShort();
            }
        });
	}

	/**
	 * Keeps fetching until ITEM_BUFFER entries past the last row shown are held or the server
	 * sends no more.
	 */
	private void fetchIfShort() {
		// Worked example: before any scrolling (m_highestItemSeen 0), fetching goes on while fewer
		// than 12 entries are held. After row 30 is shown, it goes on until 42 are held or
		// has_next_page is false. In comment mode, queryUpdates ignores the call.
		if (m_hasNextPage && m_entries.size() < m_highestItemSeen + ITEM_BUFFER) {
		    queryUpdates();
		}
	}
	
	/**
	 * Holds one row's views, found once when the row is inflated and reused each time the row is
	 * recycled.
	 */
	private class PulseWrapper {
		ImageView ap;
		ImageView available;
		ImageView vip;
		ImageView icon;
		TextView name;
		TextView date;
		TextView excerpt;
		TextView comments;
		
		/**
		 * Null fields clear the recycled row's previous text and avatar.
		 */
		public void fillFrom(PulseEntry pe) {
            // The availability marker is hidden on every row; isOnline is not used here.
            available.setVisibility(View.INVISIBLE);
            
            if (pe.howLongAgo != null) {
                date.setText(pe.howLongAgo);
            } else {
                date.setText("");
            }
            
            if (pe.name != null) {
                name.setText(pe.name);
            } else {
                name.setText("");
            }
            
            if (pe.text != null) {
                excerpt.setText(pe.text);
            } else {
                excerpt.setText("");
            }
            
            if (m_commentAdapter) {
                comments.setVisibility(View.INVISIBLE);
            } else {
                comments.setVisibility(View.VISIBLE);
                // Worked example: a count of 0 shows no_comments, 1 shows comment_count_one, and 5
                // formats comment_count with 5.
                if (pe.totalComments == 0) {
                    comments.setText(R.string.no_comments);
                } else if (pe.totalComments == 1) {
                    comments.setText(R.string.comment_count_one);
                } else {
                    comments.setText(m_activity.getResources().getString(R.string.comment_count, pe.totalComments));
                }
            }
            
            if (pe.imageURL != null) {
                // With a URL, the image is loaded through the shared cache into this view; without
                // one, the bundled face image replaces any avatar left from the row's earlier use.
                Util.m_cache.setBitmap(m_activity, pe.imageURL, icon);
            } else {
                icon.setImageResource(R.drawable.face);
            }
            
            if (pe.hasAP) {
                ap.setVisibility(View.VISIBLE);
            } else {
                ap.setVisibility(View.INVISIBLE);
            }
            
            if (pe.hasVIP) {
                vip.setVisibility(View.VISIBLE);
            } else {
                vip.setVisibility(View.INVISIBLE);
            }
		}
	}

	@Override
	public int getCount() {
		// Counts the held list only; entries saved but not yet passed through setList are not
		// included.
		return m_entries.size();
	}

	@Override
	public PulseEntry getItem(int position) {
		PulseEntry entry = null;
		
		try {
		    entry = m_entries.get(position);
		} catch (ArrayIndexOutOfBoundsException e) {}

		return entry;
	}

	@Override
	public long getItemId(int position) {
		// This is the pulse_updates_id from the JSON, or 0 when fillFrom found none, as with most
		// comments.
		return m_entries.get(position).updateId;
	}
	
	public List<PulseEntry> getList() {
		// Returns the live list, not a copy, so changes made through it bypass
		// notifyDataSetChanged.
		return m_entries;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.pulse_list_item, null);
            PulseWrapper pw = new PulseWrapper();
            pw.ap = (ImageView)rowView.findViewById(R.id.ap);
            pw.available = (ImageView)rowView.findViewById(R.id.available);
            pw.vip = (ImageView)rowView.findViewById(R.id.vip);
            pw.icon = (ImageView)rowView.findViewById(R.id.thumbnail);
            pw.name = (TextView)rowView.findViewById(R.id.name);
            pw.date = (TextView)rowView.findViewById(R.id.date);
            pw.excerpt = (TextView)rowView.findViewById(R.id.excerpt);
            pw.comments = (TextView)rowView.findViewById(R.id.comments);
            rowView.setTag(pw);
		}

		PulseWrapper pw = (PulseWrapper)rowView.getTag();
		PulseEntry pe = getItem(position);
		// Every field is set on each call, because a recycled row still shows the values of its
		// previous entry.
		pw.fillFrom(pe);
		// nearing the end of what is held fetches the next page
		if (position > m_highestItemSeen) {
		    m_highestItemSeen = position;
		    // Only a new highest position triggers a check, so scrolling back up asks for nothing.
		    fetchIfShort();
		}
		// In comment mode, the parent pulse (isComment false) gets the detail color and the
		// comments get the comment color. The main feed uses one color for every row.
		if (m_commentAdapter) {
		    if (pe.isComment) {
		        rowView.setBackgroundColor(m_pulseCommentBackground);
		    } else {
		        rowView.setBackgroundColor(m_pulseDetailBackground);
		    }
        } else {
            rowView.setBackgroundColor(m_pulseBackground);
        }

		return rowView;
	}

}
