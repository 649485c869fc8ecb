/*
 * Fetches text by key from a shared Strings lookup on a fixed bundle name, returning the key
 * between exclamation marks when missing.
 */
package com.t4l.window.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.window.resources.messages";

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String value = strings.get(key);
		if( value==null )
			return '!' + key + '!';
		return value;
	}
}
