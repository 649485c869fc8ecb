package com.t4l.print.resources;

import com.t4l.util.Strings;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.print.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the text for the key, or the key between exclamation marks when it is missing.
	 */
	public static String getString(String key) {
		String r = strings.get(key);
		// The marker makes a missing key visible in the dialog instead of a blank.
		if (r == null)
			return '!' + key + '!';
		return r;
	}
}
