/*
 * Plain holder for an option's text and icon resource id.
 */
package com.valneno.imvu2go;

public class Option {
	public int icon = 0;
	public String text = null;
	public Option() {}
	public Option(int i, String t) { icon = i; text = t; }
	public Option(String t) { text = t; }
}
