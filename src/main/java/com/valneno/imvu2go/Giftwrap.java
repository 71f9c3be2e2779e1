/*
 * Plain record of one giftwrap choice: id, text, image URL, price and sort order.
 */
package com.valneno.imvu2go;

public class Giftwrap {
	int			m_id;
	String		m_text;
	String		m_url;
	int			m_price;
	int			m_sortOrder;
}
