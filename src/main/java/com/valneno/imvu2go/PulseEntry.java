/*
 * Holds one pulse update or comment. Its fields are filled from a server JSON object by fillFrom,
 * and it also carries list-side state: the comments list, the isComment flag and the adapter in
 * parent. fillFrom throws JSONException when a required key is missing, and any fields set before
 * that point keep their new values.
 */
package com.valneno.imvu2go;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseEntry {
	public String threadId = null;
	public int updateId = 0;
	public int posterId = 0;
	public String name = null;
	public String text = null;
	public String imageURL = null;
	public String howLongAgo = null;
	public Date date = null;
	public boolean isOnline = false;
	public boolean hasVIP = false;
	public boolean hasAP = false;
	public boolean isComment = false;
	public int totalComments = 0;
	public int commentsId;
	public ArrayList<PulseEntry> comments = null;
	public PulseAdapter	parent = null;
	
	void fillFrom(JSONObject j) throws JSONException {
		// is_vip is read as an integer where only 1 means VIP, while has_ap is read as a boolean.
		hasVIP = j.getInt("is_vip") == 1;
		hasAP = j.getBoolean("has_ap");
		howLongAgo = Util.stripHTML(j.getString("how_long_ago"));
		date = Util.parseDate(j.getString("date_posted"));
		imageURL = j.getString("avatar_pic_url");
		
		// The two ids are optional: when a key is missing, the field keeps its earlier value, 0 on
		// a new entry.
		if (j.has("pulse_updates_id")) {
		    updateId = j.getInt("pulse_updates_id");
		}
		
		if (j.has("pulse_comments_id")) {
		    commentsId = j.getInt("pulse_comments_id");
		}
		
		name = j.getString("avatar_name");
		
		// parent_poster_id takes priority; poster_id is used only when it is missing.
		if (j.has("parent_poster_id")) {
            posterId = j.getInt("parent_poster_id");
		} else {
		    posterId = j.getInt("poster_id");
		}
		
		text = j.getString("content");
	}
}
