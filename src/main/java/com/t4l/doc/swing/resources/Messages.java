/*
 * Resolves UI text by key through one shared Strings lookup over a fixed bundle name.
 */
package com.t4l.doc.swing.resources;

import com.t4l.util.Strings;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.doc.swing.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String result = strings.get(key);
		// A missing key comes back wrapped in exclamation marks, e.g. "Foo" gives "!Foo!".
		if (result == null)
			return new StringBuffer(String.valueOf('!')).append(key).append('!').toString();
		return result;
	}
}
