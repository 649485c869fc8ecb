package com.t4l.swing;

import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JComboBox;

/**
 * Fills combo boxes with font family names, and tells which styles a font family really has.
 */
public class FontChooser {
	private FontChooser() {
	}

	/**
	 * Fills the combo box with every font family of the system, sorted without regard to case.
	 *
	 * @param extraFamilies families to list as well (may be null)
	 * @param selected the family to select (may be null)
	 */
	public static void initFonts(JComboBox comboBox, String[] extraFamilies, String selected) {
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		fill(comboBox, names, extraFamilies, selected);
	}

	/**
	 * Fills the combo box with the web safe families (those VisualTextBox keeps), sorted.
	 *
	 * @param extraFamilies families to list as well (may be null)
	 * @param selected the family to select (may be null)
	 */
	public static void initWebSafeFonts(JComboBox comboBox, String[] extraFamilies, String selected) {
		fill(comboBox, VisualTextBox.WEB_SAFE_FONTS, extraFamilies, selected);
	}

	private static void fill(JComboBox comboBox, String[] names, String[] extra, String selected) {
		// The case-insensitive order also merges names that differ only in case, keeping the one
		// added first, so a system name wins over an extra one.
		TreeSet set = new TreeSet(String.CASE_INSENSITIVE_ORDER);
		set.addAll(Arrays.asList(names));
		if (extra != null)
			set.addAll(Arrays.asList(extra));
		// The old items are removed, so calling this again replaces the list.
		comboBox.removeAllItems();
		Object[] sorted = set.toArray();
		for (int i = 0; i < sorted.length; i++)
			comboBox.addItem(sorted[i]);
		// The selection matches without regard to case; when nothing matches, the selection stays
		// where adding the items left it.
		if (selected != null) {
			for (int i = 0; i < sorted.length; i++) {
				if (((String) sorted[i]).equalsIgnoreCase(selected)) {
					comboBox.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	public static boolean isItalicSupported(Font font) {
		// Oblique faces count as italic.
		return hasFace(font, new String[] { "italic", "oblique" });
	}

	public static boolean isBoldSupported(Font font) {
		// Black and heavy faces count as bold.
		return hasFace(font, new String[] { "bold", "black", "heavy" });
	}

	/**
	 * Whether the font's family has a face whose name holds one of the words. A family that is
	 * not installed (Java draws it with a logical font) or a logical family itself can show
	 * every style.
	 */
	static boolean hasFace(Font font, String[] words) {
		if (font == null)
			return false;
		String family = font.getFamily();
		String name = font.getName();
		// Logical fonts are mapped onto physical ones and can show every style, so they count as
		// supporting it.
		if (isLogical(family) || isLogical(name))
			return true;
		Font[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		boolean installed = false;
		for (int i = 0; i < all.length; i++) {
			if (!all[i].getFamily().equalsIgnoreCase(family))
				continue;
			installed = true;
			// Face names are compared in English lower case, so "Bold" matches whatever the user's
			// locale.
			String face = all[i].getFontName(Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
			for (int j = 0; j < words.length; j++)
				if (face.indexOf(words[j]) != -1)
					return true;
		}
		// A family with no installed face is drawn with a logical font and so can show the style;
		// an installed family without a matching face cannot.
		return !installed;
	}

	private static boolean isLogical(String family) {
		String[] logical = { Font.DIALOG, Font.DIALOG_INPUT, Font.MONOSPACED, Font.SANS_SERIF, Font.SERIF, "Default" };
		for (int i = 0; i < logical.length; i++)
			if (logical[i].equalsIgnoreCase(family))
				return true;
		return false;
	}
}
