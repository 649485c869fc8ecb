/*
 * Reads and rewrites the LSUIPresentationMode entry of an Info.plist located through MiscIO,
 * treating the file as lines of text rather than parsed XML. The value read once at class load is
 * kept in isAppAutoHide and compared with a fresh read to tell whether the app must relaunch.
 * Reading, writing, the relaunch check and the preference panel each first check that the
 * nonroaming preferences can be written. Checked failures are logged through ErrorManager and
 * rethrown as RuntimeExceptions carrying only the message.
 */
package com.t4l.dock;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;

/**
 * DockManager to control hostcontainer (OSX) functions.
 */
public class DockManager {
	/**
	 * May be null when no Info.plist is found; reading then reports false and writing throws.
	 */
	private static final File plist = MiscIO.findFile("Info.plist", null); //$NON-NLS-1$

	private static boolean autoHide = false;
	public static final boolean isAppAutoHide;

	static {
		// Any failure during this load-time read, including missing write permission, leaves the
		// snapshot false.
		try {
			autoHide = isAppAutoHide();
		} catch (Exception ex) {
		}
		// Snapshot of the mode at startup; it stays fixed while later calls change the file.
		isAppAutoHide = autoHide;
	}

	public static boolean canChange() {
		return PreferenceManager.nonroaming.canWrite();
	}
	/**
	 * Scans line by line for the key, then parses the integer on the first following line: 0 gives
	 * false, 1 gives true, and any other number is logged and rethrown. If the key never appears,
	 * the result is false.
	 */
	public static boolean isAppAutoHide() {
		if (!canChange())
			throw new RuntimeException("I don't have permission to interact with the \"Info.plist\" file."); //$NON-NLS-1$
		if (plist == null)
			return false;
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = new FileInputStream(plist);
			br = new BufferedReader(new InputStreamReader(in));
			String s = br.readLine();
			boolean hit = false;
			while (s != null) {
				if (s.toLowerCase().indexOf("<key>lsuipresentationmode</key>") != -1) //$NON-NLS-1$
					hit = true;
				else if (hit) {
					s = s.trim();
					// Keeps the text between the integer tags, e.g. "<integer>1</integer>" after
					// trimming becomes "1".
					s = s.substring(s.indexOf("<integer>") + "<integer>".length()); //$NON-NLS-1$ //$NON-NLS-2$
					s = s.substring(0,s.indexOf("</integer>")); //$NON-NLS-1$
					int mode = Integer.parseInt(s);
					if (mode == 0) //dock stays visible
						return false;
					if (mode == 1) //dock auto-hides
						return true;
					throw new Exception(new StringBuffer("Unrecognized display mode: ").append(mode).toString()); //$NON-NLS-1$
				}
				s = br.readLine();
			}
			return false;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new RuntimeException(ex.getMessage());
		} finally {
			if (br != null)
				try {
					br.close();
			} catch (Exception ex) {
			}
			if (in != null)
				try {
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Rebuilds the whole file in memory. The line after the key is replaced with the chosen
	 * integer, or, if the key is absent, key and value are inserted before the last </dict>. The
	 * result is then written back over the file.
	 */
	public static void setAppAutoHide(boolean b) {
		if (!canChange())
			throw new RuntimeException("I don't have permission to interact with the \"Info.plist\" file."); //$NON-NLS-1$
		if (plist == null)
			throw new RuntimeException("The file \"Info.plist\" was not found."); //$NON-NLS-1$
		InputStream in = null;
		BufferedReader br = null;
		String data = ""; //$NON-NLS-1$
		try {
			in = new FileInputStream(plist);
			br = new BufferedReader(new InputStreamReader(in));
			String s = br.readLine();
			boolean hit = false;
			boolean found = false;
			while (true) {
				if (s == null)
					break;
				if (s.toLowerCase().indexOf("<key>lsuipresentationmode</key>") != -1) { //$NON-NLS-1$
					hit = true;
				} else if (hit) {
					if (b == true) { //autohide dock
						s = "\t<integer>1</integer>"; //$NON-NLS-1$
					} else { //always shown
						s = "\t<integer>0</integer>"; //$NON-NLS-1$
					}
					found = true;
					// Clearing hit makes only the single line right after the key get replaced.
					hit = false;
				}
				// Each line is prefixed with a newline, so data starts with one; the trim before
				// writing removes it.
				data = new StringBuffer(data).append("\n").append(s).toString(); //$NON-NLS-1$
				s = br.readLine();
			}
			if (!found){
				String insert;
				if (b){
					insert = "\t<key>LSUIPresentationMode</key>\n\t<integer>1</integer>\n"; //$NON-NLS-1$
				}
				else {
					insert = "\t<key>LSUIPresentationMode</key>\n\t<integer>0</integer>\n"; //$NON-NLS-1$
				}
				// The new entry goes just before the last </dict> in the text.
				int index = data.lastIndexOf("</dict>"); //$NON-NLS-1$
				data = new StringBuffer(data.substring(0,index)).append(insert).append(data.substring(index)).toString();
			}
			MiscIO.writeFile(plist, data.trim());
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new RuntimeException(ex.getMessage());
		} finally {
			if (br != null)
				try {
					br.close();
			} catch (Exception ex) {
			}
			if (in != null)
				try {
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * XOR is true only when the file's current mode differs from the startup snapshot, e.g. false
	 * at launch and true now.
	 */
	public static boolean isRelaunchNeeded() {
		if (!canChange())
			return false;
		return isAppAutoHide() ^ isAppAutoHide;
	}

	/**
	 * Returns null without write permission, so callers must handle a missing panel.
	 */
	public static JPanel createDockPreference() {
		if (!canChange()) return null;
		DockPreference dp = new DockPreference();
		return dp;
	}
}
