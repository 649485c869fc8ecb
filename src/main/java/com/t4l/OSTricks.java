package com.t4l;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

/**
 * Facts about the platform the program runs on, and ways to hand files and web addresses
 * to the programs of the system.
 */
public class OSTricks {
	/**
	 * Lower-cased once, so "Mac OS X" and "Windows 10" both match the lower-case checks below.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase();

	private static final String osVersion = System.getProperty("os.version", "");

	/**
	 * These flags are fixed when the class loads; Misc.usingMac takes its value from here.
	 */
	public static final boolean usingMac = osName.indexOf("mac") != -1;

	public static final boolean usingWindows = osName.indexOf("windows") != -1;

	/** Mac OS X 10.2. */
	public static final boolean usingOSX102 = usingMac && osVersion.startsWith("10.2");

	/** Mac OS X 10.4 ("Tiger"), which needs some images prepared before they are drawn. */
	public static final boolean usingTiger = usingMac && osVersion.startsWith("10.4");

	/** Mac OS X 10.4 or a later Mac OS. */
	public static final boolean usingTigerOrLater = usingMac && compareVersions(osVersion, "10.4") >= 0;

	/**
	 * Compares two dotted version numbers such as "10.4.11" and "10.4".
	 *
	 * @return a negative number, zero or a positive number as the first is lower than,
	 *         equal to or higher than the second
	 */
	private static int compareVersions(String v1, String v2) {
		// Any run of non-digits splits, so "10.4.11" gives 10, 4, 11. A leading non-digit, or an
		// empty version, gives an empty part that counts as 0.
		String[] a = v1.split("[^0-9]+");
		String[] b = v2.split("[^0-9]+");
		// Missing parts count as 0, so "10.4" equals "10.4.0". Parts compare as numbers: "10.10"
		// against "10.4" gives 10 - 4 = 6.
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			int x = i < a.length && a[i].length() > 0 ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].length() > 0 ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x - y;
		}
		return 0;
	}

	/**
	 * Describes the hardware: processors, memory and screens, for the session log.
	 */
	public static String hwInfo() {
		Runtime r = Runtime.getRuntime();
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("os.arch")).append(", ");
		sb.append(r.availableProcessors()).append(" processor(s), ");
		// Bytes to whole megabytes, rounded down: 2147483648 bytes gives 2048.
		sb.append(r.maxMemory() / (1024 * 1024)).append(" MB max memory");
		try {
			// A headless runtime has no screens, and asking it for them would throw.
			if (!GraphicsEnvironment.isHeadless()) {
				java.awt.GraphicsDevice[] d =
					GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
				for (int a = 0; a < d.length; a++) {
					java.awt.DisplayMode m = d[a].getDisplayMode();
					sb.append(", screen ").append(a + 1).append(": ").append(m.getWidth()).append("x")
						.append(m.getHeight());
					// BIT_DEPTH_MULTI is not a bit count, so no depth is written for it.
					if (m.getBitDepth() != java.awt.DisplayMode.BIT_DEPTH_MULTI)
						sb.append(" ").append(m.getBitDepth()).append(" bits");
				}
			}
		} catch (Throwable t) {
			sb.append(", screens unknown");
		}
		return sb.toString();
	}

	/**
	 * Opens a file with the program the system associates with it.
	 *
	 * @return whether the file was handed to a program
	 */
	public static boolean openFile(File file) {
		// A missing file gives false before any program is tried.
		if (file == null || !file.exists())
			return false;
		try {
			// Desktop is tried first. If it is unsupported, lacks OPEN, or throws, the system
			// command below is used.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
				return true;
			}
		} catch (Exception e) {
			System.err.println("OSTricks.openFile: " + e);
		}
		return exec(file.getAbsolutePath());
	}

	/**
	 * Opens a web address in the system's browser.
	 *
	 * @return whether the address was handed to a browser
	 */
	public static boolean openURL(URL url) {
		if (url == null)
			return false;
		// file: addresses go through openFile, so the file must exist and opens in its own
		// program.
		if ("file".equals(url.getProtocol())) {
			try {
				return openFile(new File(url.toURI()));
			} catch (Exception e) {
				return openFile(new File(url.getPath()));
			}
		}
		return openURL(url.toString());
	}

	/**
	 * Opens a web address in the system's browser.
	 *
	 * @return whether the address was handed to a browser
	 */
	public static boolean openURL(String url) {
		if (url == null)
			return false;
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// A string that is not a valid URI throws here and falls through to exec.
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			System.err.println("OSTricks.openURL: " + e);
		}
		return exec(url);
	}

	/** Hands a file or address to the system's opener. */
	private static boolean exec(String target) {
		String[] cmd;
		if (usingMac)
			cmd = new String[] { "open", target };
		else if (usingWindows)
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
		else
			cmd = new String[] { "xdg-open", target };
		try {
			// True means only that the command started. Whether it opened anything is not checked.
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (IOException e) {
			System.err.println("OSTricks: \"" + target + "\" could not be opened: " + e);
			return false;
		}
	}
}
