package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A set of localized strings read from a resource bundle.
 * <p>
 * The bundle can be named like a class ("com.t4l.about.resources.messages") or like a
 * resource path ("com/t4l/wb/resources/actionlist"); both name the same properties file
 * on the class path. A <code>Strings</code> can also read a properties file on disk
 * (such as the <code>index.properties</code> of a library folder), or be given its
 * bundle later through <code>setResourceBundle()</code>.
 * <p>
 * A bundle that cannot be found leaves the set empty: <code>get()</code> then returns
 * null for every key.
 */
public class Strings {
	private ResourceBundle bundle;

	/** Creates an empty set of strings; see <code>setResourceBundle()</code>. */
	public Strings() {
	}

	/**
	 * Creates the strings of the named bundle.
	 *
	 * @param bundleName the bundle, with '.' or '/' between its parts
	 */
	public Strings(String bundleName) {
		// Example: "/com/t4l/wb/resources/actionlist.properties" becomes
		// "com.t4l.wb.resources.actionlist".
		String name = bundleName;
		if (name.endsWith(".properties"))
			name = name.substring(0, name.length() - ".properties".length());
		name = name.replace('/', '.');
		// A leading '/' has become '.', which getBundle() would not find; all leading dots are
		// dropped.
		while (name.startsWith("."))
			name = name.substring(1);
		try {
			// Looked up for the default locale.
			bundle = ResourceBundle.getBundle(name);
		} catch (MissingResourceException e) {
			System.err.println("Strings: the bundle \"" + bundleName + "\" was not found.");
			// A missing bundle leaves the set empty instead of failing the constructor.
			bundle = null;
		}
	}

	/**
	 * Creates the strings of a properties file.
	 *
	 * @param file the properties file
	 * @throws IOException if the file cannot be read
	 */
	public Strings(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		// The stream is closed even if the file is not a valid properties file.
		try {
			bundle = new PropertyResourceBundle(in);
		} finally {
			in.close();
		}
	}

	/** Replaces the bundle these strings are read from. */
	public void setResourceBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/** Returns the locale of the bundle these strings are read from (the default one if none). */
	public Locale getLocale() {
		if (bundle == null)
			return Locale.getDefault();
		return bundle.getLocale();
	}

	/**
	 * Returns the string for a key.
	 *
	 * @param key the key
	 * @return the string, or null if the key is not in the bundle
	 */
	public String get(String key) {
		// A null key gives null instead of the exception getString() throws.
		if (bundle == null || key == null)
			return null;
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the string for a key, or the key itself if the bundle has no such entry,
	 * so a label is never empty.
	 */
	public String getString(String key) {
		String s = get(key);
		// Falls back to the key itself; a null key still gives null.
		if (s == null)
			return key;
		return s;
	}
}
