/*
 * Looks up localized strings in one bundle and returns a key wrapped in '!' when it has no value.
 */
package com.t4l.action.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.action.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String value = strings.get(key);
		if (value == null)
			return '!' + key + '!'; //$NON-NLS-1$
		else
			return value;
	}
}
