/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.util;

/** Four-character codes (OSType) packed into ints, first character highest. */
public class QTUtils {
	/** Packs up to four characters; shorter codes are padded with spaces. */
	public static int toOSType(String s) {
		int r = 0;
		for (int i = 0; i < 4; i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			r = (r << 8) | (c & 0xff);
		}
		return r;
	}

	public static String fromOSType(int type) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((type >> (24 - 8 * i)) & 0xff);
		return new String(c);
	}
}
