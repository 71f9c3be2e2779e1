package com.valneno.imvu2go;

import java.util.Date;

/**
 * Holds a holiday option together with its date.
 *
 */
public class Holiday extends Option {
	Date m_date;

	Holiday(Date date, String description) {
		super(description);
		m_date = date;
	}
}
