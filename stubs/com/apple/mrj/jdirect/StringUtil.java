/*
 * Stand-in for com.apple.mrj.jdirect.StringUtil of the Mac OS JDirect bridge (not served).
 */
package com.apple.mrj.jdirect;

public class StringUtil {
	/**
	 * The text of a C string: the bytes up to the first NUL (or all of them), one char per byte.
	 */
	public static String fromCString(byte[] bytes) {
		if (bytes == null)
			return null;
		int n = 0;
		while (n < bytes.length && bytes[n] != 0)
			n++;
		return new String(bytes, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
