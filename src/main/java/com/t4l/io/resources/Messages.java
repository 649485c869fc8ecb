/*
 * Looks up localized I/O strings by key from a Strings bundle; a missing key yields the key
 * wrapped in '!' unless returnNull asks for null.
 */
package com.t4l.io.resources;

import com.t4l.util.Strings;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.io.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		return getString(key, false);
	}
	
	public static String getString(String key, boolean returnNull) {
		String r = strings.get(key);
		if (r == null && !returnNull) {
			return '!' + key + '!';
		}
		return r;
	}

}
