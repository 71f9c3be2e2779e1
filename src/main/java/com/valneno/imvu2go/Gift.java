/*
 * Describes a product chosen as a gift and turns it into and back from a JSON string. toString
 * writes title, cost, image and pid, plus album and artist or delivery time when set; fromString
 * reads back only cost, image, pid and title, so the other fields return at their defaults.
 */
package com.valneno.imvu2go;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Gift {
    public int m_productID;
    public long m_cost;
    public String m_imageURL;
    public String m_title;
    public String m_album;
    public String m_artist;
    public Giftwrap m_giftWrap = null;
    public int m_giftWrapIndex = 0;
    public Holiday m_deliverWhen = null;
    
    @Override
    public String toString() {
    	JSONObject o = new JSONObject();
    	try {
    		o.put("title", m_title);
    		o.put("cost", m_cost);
    		o.put("image", m_imageURL);
    		o.put("pid", m_productID);
    		if (m_album != null) {
    			o.put("album", m_album);
    			o.put("artist", m_artist);
    		}
    		if (m_deliverWhen != null) {
    			o.put("when", m_deliverWhen.m_date.getTime());
    			o.put("when_desc", m_deliverWhen.text);
    		}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return o.toString();
    }
    
    public static Gift fromString(String s) {
    	Gift g = new Gift();
    	try {
    		// The input must hold a JSON object; a missing required key throws JSONException and
    		// the method returns null.
    		JSONObject resultObject = (JSONObject)new JSONTokener(s).nextValue();
    		
    		g.m_cost = resultObject.getInt("cost");
    		g.m_imageURL = resultObject.getString("image");
    		g.m_productID = resultObject.getInt("pid");
    		g.m_title = resultObject.getString("title");

    	} catch (JSONException e) {
    		e.printStackTrace();
    		g = null;
    	}
    	return g;
    }
    
    enum EWhichGifts {
    	MY_GIFTS,
    	YOUR_GIFTS};
}
