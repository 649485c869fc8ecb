/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime;

/**
 * The QuickTime session. The stand-in needs no native runtime, so open() always succeeds;
 * sessions are counted, so each open() needs a close().
 */
public class QTSession {
	private static int count = 0;

	public static synchronized void open() throws QTException {
		count++;
	}

	public static synchronized void close() {
		if (count > 0)
			count--;
	}

	public static synchronized boolean isInitialized() {
		return count > 0;
	}
}
