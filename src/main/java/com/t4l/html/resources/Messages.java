/*
 * Resolves keys against one fixed resource bundle through a shared Strings lookup, and wraps a key
 * whose lookup returns null in exclamation marks, so "title" yields "!title!".
 */
package com.t4l.html.resources;

import com.t4l.util.Strings;

import java.util.Locale;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.html.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);
	
	private Messages() {
	}

	public static String getString(String key) {
	    String r = strings.get(key);
	    if (r == null) return '!'+key+'!';
	    return r;
	}
	
	public static Locale getLocale() {
	    return strings.getLocale();
	}
}
