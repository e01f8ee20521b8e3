/*
 * Holds the UTF-8 name and its Charset, resolved once when the class loads.
 */
package com.garletra.android.utils;

import java.nio.charset.Charset;

public class Charsets {

	public static String utf8Name;
	public static Charset utf8Charset;

	static {
		utf8Name = "UTF-8";
		utf8Charset = Charset.forName(utf8Name);
	}

}
