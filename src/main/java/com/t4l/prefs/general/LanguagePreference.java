package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import java.awt.FlowLayout;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose the language of the program, among those its texts are written in.
 * The choice is stored in the roaming preferences and applied at the next launch (see
 * <code>apply()</code>).
 */
public class LanguagePreference extends Preference {
	/** The key of the language (an ISO 639 code; none means the system's language). */
	public static final String KEY = "language";

	/** The bundle whose translations tell which languages the program has. */
	static final String BUNDLE = "com.t4l.wb.resources.messages";

	private final JComboBox comboBox = new JComboBox();

	/**
	 * Runs parallel to the combo box items; index 0, the empty code, stands for the system
	 * language.
	 */
	private final Vector codes = new Vector();

	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	public LanguagePreference() {
		super(Messages.getString("prefsLanguage"), GENERAL_GROUP);
		codes.add("");
		comboBox.addItem(Messages.getString("prefsLanguageSystem"));
		String[] languages = getLanguages();
		for (int a = 0; a < languages.length; a++) {
			codes.add(languages[a]);
			Locale l = new Locale(languages[a]);
			comboBox.addItem(l.getDisplayLanguage(l));
		}
		panel.add(new JLabel(Messages.getString("prefsLanguageLabel")));
		panel.add(comboBox);
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Returns the languages the program's texts are written in. */
	public static String[] getLanguages() {
		Vector v = new Vector();
		String[] iso = Locale.getISOLanguages();
		for (int a = 0; a < iso.length; a++) {
			try {
				// The no-fallback control stops getBundle from falling back to the default
				// locale's bundle, so a language without its own translation gets the base bundle,
				// whose locale has no language; that base bundle is counted as English only.
				ResourceBundle b = ResourceBundle.getBundle(BUNDLE, new Locale(iso[a]), ResourceBundle.Control
					.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
				String found = b.getLocale().getLanguage();
				if ((found.equals(iso[a]) || found.length() == 0 && iso[a].equals("en")) && !v.contains(iso[a]))
					v.add(iso[a]);
			} catch (MissingResourceException e) {
			}
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Makes the stored language the default one, so the texts loaded from now on use it. */
	public static void apply() {
		String s = PreferenceManager.roaming.getString(KEY, null);
		if (s != null && s.length() > 0)
			Locale.setDefault(new Locale(s, Locale.getDefault().getCountry()));
	}

	public JPanel getPanel() {
		return panel;
	}

	private String getSelectedCode() {
		int i = comboBox.getSelectedIndex();
		return i < 0 ? "" : (String) codes.get(i);
	}

	public void load() throws Exception {
		String s = PreferenceManager.roaming.getString(KEY, "");
		int i = codes.indexOf(s);
		// A stored code that is not in the list selects the system language.
		comboBox.setSelectedIndex(i < 0 ? 0 : i);
	}

	public boolean isDirty() {
		return !getSelectedCode().equals(PreferenceManager.roaming.getString(KEY, ""));
	}

	public boolean save() throws Exception {
		String s = getSelectedCode();
		// Choosing the system language removes the key instead of storing an empty code, which
		// matches the "" default used by load() and isDirty().
		PreferenceManager.roaming.setString(KEY, s.length() == 0 ? null : s);
		return true;
	}
}
