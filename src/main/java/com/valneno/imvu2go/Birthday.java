/*
 * Birthday list entry; a null m_name marks the no-birthdays placeholder row.
 */
package com.valneno.imvu2go;

import java.util.Date;

public class Birthday
{
	boolean	m_available;
	boolean  m_vip;
	boolean  m_ap;
	String   m_iconURL;
	String   m_name;
	String   m_when;
	
	Date   m_timestamp;
	public int 	 m_id;

}
