package com.t4l.qt;

/**
 * Tells whether QuickTime for Java can be used, without making its callers load any
 * QuickTime class themselves.
 */
public class QTMiddleMan {
	private static Boolean working;

	/** True if the QuickTime for Java classes are present. */
	public static boolean isQTJavaInstalled() {
		try {
			// Catches Throwable because a missing or unloadable class can fail with an error, not
			// only an exception.
			Class.forName("quicktime.QTSession");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * True if a QuickTime session opens. The answer is found once and kept.
	 */
	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			boolean b = false;
			// QTSession is referenced directly only once its class is known to be present.
			if (isQTJavaInstalled()) {
				try {
					quicktime.QTSession.open();
					quicktime.QTSession.close();
					b = true;
				} catch (Throwable t) {
					System.err.println("QuickTime for Java is installed but does not work: " + t);
				}
			}
			// False is kept too, so a failed session is not tried again.
			working = Boolean.valueOf(b);
		}
		return working.booleanValue();
	}
}
