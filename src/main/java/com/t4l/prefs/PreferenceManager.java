package com.t4l.prefs;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A set of preferences: string values under keys, read and written as other types, kept
 * in a properties file.
 * <p>
 * The program's stores are the static fields: <code>roaming</code> (the user's settings),
 * <code>nonroaming</code> (settings of this machine), <code>shared</code> (settings all the
 * programs share) and <code>hidden</code> (a store the program keeps out of the user's
 * way). Until <code>initialize()</code> gives them their files they hold their values in
 * memory only.
 * <p>
 * A change is written to the file soon after it is made, by <code>save()</code>, and when
 * the program ends. A key that has no value here is looked up in the backups of the
 * manager, in the order they were added.
 */
public class PreferenceManager {
	/** The user's preferences. */
	public static PreferenceManager roaming = new PreferenceManager("Roaming Preferences", new Properties());

	/** The preferences of this machine. */
	public static PreferenceManager nonroaming = new PreferenceManager("Local Preferences", new Properties());

	/** The preferences shared by all the programs. */
	public static PreferenceManager shared = new PreferenceManager("Shared Preferences", new Properties());

	/** The preferences the program keeps out of the user's way. */
	public static PreferenceManager hidden = new PreferenceManager("Hidden Preferences", new Properties());

	/** The name of the file of the shared preferences. */
	public static final String SHARED_FILE_NAME = "Shared Prefs.pref";

	/** How long after a change the file is written, in milliseconds. */
	private static final long SAVE_DELAY = 1000;

	/**
	 * Kept in the order added; showPreferences() walks them in that order.
	 */
	private static Vector preferenceHandlers = new Vector();

	private static boolean shutdownHookAdded = false;

	private static Thread saver;

	private final String name;

	private final Properties data;

	private FilePreferenceHandler fileHandler;

	private final Vector backups = new Vector();

	private boolean dirty = false;

	/**
	 * Creates a preference manager that keeps its values in memory.
	 *
	 * @param name the name of these preferences
	 * @param data the values
	 */
	public PreferenceManager(String name, Properties data) {
		this.name = name;
		this.data = data == null ? new Properties() : data;
	}

	/**
	 * Gives the program's stores their files and reads them: the roaming and the local
	 * preferences under <code>prefsName</code>, the shared ones in
	 * <code>Shared Prefs.pref</code>, and the hidden ones under <code>hiddenName</code> in
	 * <code>~/.tech4learning</code>, where <code>com.t4l.prefs.dir</code> does not move them.
	 *
	 * @param prefsName the file name of the program's preferences
	 * @param hiddenName the file name of the hidden store
	 */
	public static synchronized void initialize(String prefsName, String hiddenName) {
		roaming.setFile(new File(FilePreferenceHandler.getRoamingPrefFolder(), prefsName));
		nonroaming.setFile(new File(FilePreferenceHandler.getNonRoamingPrefFolder(), prefsName));
		shared.setFile(new File(FilePreferenceHandler.getSharedPrefFolder(), SHARED_FILE_NAME));
		// A leading dot is added once: "wb" becomes ".wb", ".wb" stays as it is.
		String h = hiddenName.startsWith(".") ? hiddenName : "." + hiddenName;
		hidden.setFile(new File(new File(System.getProperty("user.home"), ".tech4learning"), h));
		// Runs after roaming has its file, since apply() reads the language from it.
		com.t4l.prefs.general.LanguagePreference.apply();

		// The hook is added only once however often initialize() runs; it writes whatever the
		// saver thread had not yet written when the program ends.
		if (!shutdownHookAdded) {
			shutdownHookAdded = true;
			Runtime.getRuntime().addShutdownHook(new Thread("Save Preferences") {
				public void run() {
					saveAll();
				}
			});
		}
	}

	/** Writes every store that has unsaved changes. */
	static void saveAll() {
		PreferenceManager[] all = { roaming, nonroaming, shared, hidden };
		for (int a = 0; a < all.length; a++) {
			if (all[a].isDirty())
				all[a].save();
		}
	}

	/**
	 * Keeps these preferences in the given file from now on: any unsaved change is written
	 * to the old file, and the values are replaced by those of the new file.
	 */
	public synchronized void setFile(File file) {
		// With no file yet, changes live only in memory and data.clear() drops them, so values set
		// before the first setFile() are not kept.
		if (fileHandler != null && dirty)
			save();
		fileHandler = new FilePreferenceHandler(file);
		data.clear();
		dirty = false;
		try {
			fileHandler.load(data);
		} catch (IOException e) {
			System.err.println("The preferences file \"" + file.getAbsolutePath() + "\" could not be read.");
			e.printStackTrace();
		}
	}

	/** Returns the file these preferences are kept in, or null. */
	public File getFile() {
		return fileHandler == null ? null : fileHandler.getFile();
	}

	public String getName() {
		return name;
	}

	/** Returns the values of these preferences (not those of the backups). */
	public Properties getData() {
		return data;
	}

	/** Tells whether these preferences can be written to their file. */
	public boolean canWrite() {
		if (fileHandler == null)
			return false;
		return fileHandler.canWrite();
	}

	public synchronized boolean isDirty() {
		return dirty;
	}

	/**
	 * Writes these preferences to their file now.
	 *
	 * @return whether they were written
	 */
	public synchronized boolean save() {
		if (fileHandler == null)
			return false;
		try {
			fileHandler.save(data);
			dirty = false;
			return true;
		} catch (IOException e) {
			System.err.println("The preferences \"" + name + "\" could not be saved.");
			e.printStackTrace();
			return false;
		}
	}

	/** Marks a change and has the file written shortly. */
	private void changed() {
		dirty = true;
		if (fileHandler == null)
			return;
		// At most one saver thread at a time: changes made within its delay are written by the
		// save already pending.
		synchronized (PreferenceManager.class) {
			if (saver != null)
				return;
			saver = new Thread("Preferences Saver") {
				public void run() {
					try {
						Thread.sleep(SAVE_DELAY);
					} catch (InterruptedException e) {
					}
					// The field is cleared before saveAll() so a change made during the save
					// starts a new saver. The class lock is released first because save() takes
					// each manager's own lock, while changed() is called holding a manager's lock
					// and then takes the class lock; holding both the other way round could
					// deadlock.
					synchronized (PreferenceManager.class) {
						saver = null;
					}
					saveAll();
				}
			};
			// A daemon, so it never keeps the program alive; the shutdown hook writes any change
			// it misses.
			saver.setDaemon(true);
			saver.start();
		}
	}

	/** Adds a manager whose values are used for the keys this one has no value for. */
	public synchronized void addBackup(PreferenceManager backup) {
		// This manager and repeated backups are skipped; getValue() asks the backups in the order
		// they were added.
		if (backup != null && backup != this && !backups.contains(backup))
			backups.add(backup);
	}

	/** Copies every value of these preferences into each backup. */
	public synchronized void saveToBackups() {
		for (int a = 0; a < backups.size(); a++) {
			PreferenceManager backup = (PreferenceManager) backups.get(a);
			for (Enumeration e = data.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				backup.setString(key, data.getProperty(key));
			}
		}
	}

	/** Returns the stored text for a key, from here or from a backup, or null. */
	protected synchronized String getValue(String key) {
		if (key == null)
			return null;
		String s = data.getProperty(key);
		if (s != null)
			return s;
		for (int a = 0; a < backups.size(); a++) {
			s = ((PreferenceManager) backups.get(a)).getValue(key);
			if (s != null)
				return s;
		}
		return null;
	}

	/** Tells whether the key has a value, here or in a backup. */
	public boolean isDefined(String key) {
		return getValue(key) != null;
	}

	public String getString(String key, String defaultValue) {
		String s = getValue(key);
		return s == null ? defaultValue : s;
	}

	/**
	 * Stores a text under a key; a null value removes the key.
	 */
	public synchronized void setString(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		// setProperty returns the old value, so storing the same value again marks nothing as
		// changed.
		Object old = data.setProperty(key, value);
		if (!value.equals(old))
			changed();
	}

	/** Removes the key from these preferences. */
	public synchronized void remove(String key) {
		if (key != null && data.remove(key) != null)
			changed();
	}

	/** Removes every value of these preferences. */
	public synchronized void clear() {
		if (data.size() > 0) {
			data.clear();
			changed();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		s = s.trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public void setBoolean(String key, boolean value) {
		setString(key, String.valueOf(value));
	}

	public int getInt(String key, int defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setInt(String key, int value) {
		setString(key, String.valueOf(value));
	}

	public long getLong(String key, long defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setLong(String key, long value) {
		setString(key, String.valueOf(value));
	}

	public float getFloat(String key, float defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setFloat(String key, float value) {
		setString(key, String.valueOf(value));
	}

	/**
	 * Stores a text that should not be readable in the file at a glance (such as a
	 * password): it is mixed with the key and written in base 64.
	 */
	public void setEncryptedString(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		byte[] b = mix(key, value.getBytes(StandardCharsets.UTF_8));
		setString(key, Base64.getEncoder().encodeToString(b));
	}

	/** Reads back a text stored by <code>setEncryptedString()</code>. */
	public String getEncryptedString(String key, String defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			// mix() is its own inverse (XOR with the same mask twice gives back the input), so
			// decoding reuses it. A wrong key gives garbled text; only text that is not valid base
			// 64 gives the default.
			byte[] b = mix(key, Base64.getDecoder().decode(s));
			return new String(b, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Each byte is XORed with a mask from the key byte at position a mod key length and from the
	 * position itself: at a = 2 the position part is 2 * 31 + 7 = 69. The output is as long as the
	 * input.
	 */
	private static byte[] mix(String key, byte[] b) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		byte[] r = new byte[b.length];
		for (int a = 0; a < b.length; a++) {
			int m = (k.length == 0 ? 0x5A : k[a % k.length]) ^ (a * 31 + 7);
			r[a] = (byte) (b[a] ^ m);
		}
		return r;
	}

	/**
	 * With family "a.b", the keys "a.b" and "a.b.x" match but "a.bc" does not; family "a." matches
	 * "a.bc"; an empty family matches every key.
	 */
	private static boolean inFamily(String key, String family) {
		if (!key.startsWith(family))
			return false;
		if (family.length() == 0 || family.endsWith(".") || key.length() == family.length())
			return true;
		return key.charAt(family.length()) == '.';
	}

	/**
	 * Returns the values whose keys are in a family: the keys that are the family name, or
	 * start with it followed by a dot (a family name that ends with a dot matches every key
	 * that starts with it). The keys keep their full names.
	 */
	public synchronized Properties getFamily(String family) {
		Properties p = new Properties();
		// Backups are merged last to first and this manager's own values last, so the earlier
		// source wins, as in getValue().
		for (int a = backups.size() - 1; a >= 0; a--) {
			p.putAll(((PreferenceManager) backups.get(a)).getFamily(family));
		}
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (inFamily(key, family))
				p.setProperty(key, data.getProperty(key));
		}
		return p;
	}

	/** Removes every key of a family (see <code>getFamily()</code>). */
	public synchronized void deleteFamily(String family) {
		Vector keys = new Vector();
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (inFamily(key, family))
				keys.add(key);
		}
		for (int a = 0; a < keys.size(); a++)
			data.remove(keys.get(a));
		if (keys.size() > 0)
			changed();
	}

	/**
	 * Moves every key of a family to another family name: with the names "a.b" and "c",
	 * the key "a.b.x" becomes "c.x". A key already in the new family is replaced.
	 */
	public synchronized void renameFamily(String oldFamily, String newFamily) {
		Properties p = new Properties();
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (inFamily(key, oldFamily))
				p.setProperty(key, data.getProperty(key));
		}
		if (p.size() == 0)
			return;
		// The new key swaps the prefix: "a.b.x" with "a.b" and "c" gives "c" + ".x". The old key
		// is removed before the new one is set, so a key whose name does not change keeps its
		// value.
		for (Enumeration e = p.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			data.remove(key);
			data.setProperty(newFamily + key.substring(oldFamily.length()), p.getProperty(key));
		}
		changed();
	}

	/**
	 * Registers a handler for the "Preferences" item of the application menu: the handler
	 * of the active frame (or the last one added) shows the preferences.
	 */
	public static void addPreferenceHandler(FramePreferenceHandler handler) {
		synchronized (preferenceHandlers) {
			// The application menu handler is installed with the first handler only; later ones
			// just join the list. Where the platform lacks the preferences action, the list is
			// kept but the menu never calls it.
			if (preferenceHandlers.size() == 0) {
				try {
					if (Desktop.isDesktopSupported()
						&& Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
						Desktop.getDesktop().setPreferencesHandler(e -> showPreferences());
					}
				} catch (RuntimeException e) {
					System.err.println("The preferences item of the application menu is not available: " + e);
				}
			}
			preferenceHandlers.add(handler);
		}
	}

	/** Shows the preferences through the handler of the active frame. */
	static void showPreferences() {
		FramePreferenceHandler chosen = null;
		synchronized (preferenceHandlers) {
			// The last displayable frame is chosen unless one is active, which wins at once.
			for (int a = 0; a < preferenceHandlers.size(); a++) {
				FramePreferenceHandler h = (FramePreferenceHandler) preferenceHandlers.get(a);
				Frame f = h.getFrame();
				if (f == null || !f.isDisplayable())
					continue;
				chosen = h;
				if (f.isActive())
					break;
			}
		}
		if (chosen != null)
			chosen.showPreferences();
	}

	public String toString() {
		return "PreferenceManager[ \"" + name + "\", " + data.size() + " values ]";
	}
}
