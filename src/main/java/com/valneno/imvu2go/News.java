/*
 * Serializable record of one parsed RSS item, cached to disk.
 */
package com.valneno.imvu2go;

import java.util.Date;

public class News implements java.io.Serializable {
    String m_body;
	String m_teaser;
	String m_title;
	String m_link;
	Date m_date;
	String m_postedAgo;
}
