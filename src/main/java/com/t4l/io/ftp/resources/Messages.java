/*
 * Looks up FTP text by key in the messages bundle through Strings, returning the key wrapped in
 * exclamation marks when none is found.
 */
package com.t4l.io.ftp.resources;

import com.t4l.util.Strings;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.io.ftp.resources.messages"; //$NON-NLS-1$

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
