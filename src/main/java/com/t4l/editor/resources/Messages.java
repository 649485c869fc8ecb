/*
 * Resolves editor message keys through one shared Strings lookup, marking keys that have no text.
 */
package com.t4l.editor.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.editor.resources.messages";		//$NON-NLS-1$
	private static Strings strings = new Strings(BUNDLE_NAME);
	private Messages() {
	}
	public static String getString(String key) {
		String value = strings.get(key);
		// A missing key k comes back as !k!, never null.
		if (value == null) return '!' + key + '!';
		return value;
	}
}
