package com.t4l.debug;

import java.io.InputStream;
import java.util.Properties;

/**
 * The date and number of this build, read from the resource
 * <code>com/t4l/debug/resources/build.properties</code> (keys <code>buildDate</code> and
 * <code>buildNumber</code>). Each is null when the build did not record it.
 */
public class BuildInfo {
	public static final String buildDate;

	public static final String buildNumber;

	static {
		Properties p = new Properties();
		try {
			// The path is relative to this class's package.
			InputStream in = BuildInfo.class.getResourceAsStream("resources/build.properties");
			if (in != null) {
				try {
					p.load(in);
				} finally {
					// Closed even when loading fails.
					in.close();
				}
			}
		} catch (Exception e) {
			System.err.println("BuildInfo: the build information could not be read: " + e);
		}
		buildDate = value(p, "buildDate");
		buildNumber = value(p, "buildNumber");
	}

	private static String value(Properties p, String key) {
		String s = p.getProperty(key);
		if (s == null)
			return null;
		s = s.trim();
		// A blank value counts as not recorded.
		return s.length() == 0 ? null : s;
	}
}
