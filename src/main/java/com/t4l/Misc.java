package com.t4l;

/**
 * Facts about the platform and the Java runtime.
 */
public class Misc {
	public static final boolean usingMac = OSTricks.usingMac;

	/**
	 * Returns the version of Java as a number: "1.4.2_05" gives 1.4, "17.0.2" gives 17.0.
	 */
	public static float getJavaVersion() {
		String s = System.getProperty("java.version", "0");
		// Only the leading digits and an optional single ".digits" count, so "9-ea" gives 9.0 and
		// "1.8.0_292" gives 1.8.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+(\\.\\d+)?").matcher(s);
		if (!m.find())
			return 0;
		s = m.group();
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
