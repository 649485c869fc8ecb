/*
 * Fetches localized strings by key; a missing key returns "!key!", e.g. "!X!".
 */
package com.t4l.xml.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.xml.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String message = strings.get(key);
		if (message == null) {
			return '!' + key + '!';
		} else {
			return message;
		}
	}
}
