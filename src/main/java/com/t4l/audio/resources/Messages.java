/*
 * Looks up localized strings in the messages bundle through one shared Strings instance. A missing
 * key comes back wrapped in exclamation marks, so "title" becomes "!title!".
 */
package com.t4l.audio.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.audio.resources.messages";
	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {

		String r = strings.get(key);
		if (r == null) {
			return '!' + key + '!';
		}
		return r;

	}
}
