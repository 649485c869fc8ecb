/*
 * Offers a panel for the default text font and size, stored in the roaming preferences as
 * font.default and fontsize.default. The constructor fills the combo box through FontChooser and
 * lays out the label and control pairs in two rows. load selects the stored font and size, isDirty
 * compares the controls against the stored values, and save writes them back. All three methods
 * read the same two keys with the same defaults, Arial and 24, so these must change together.
 */
package com.t4l.prefs.general;

import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FontChooser;
import com.t4l.swing.LabeledSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The user can set the default font and size
 * 
 */
public class TextBoxPreference extends Preference {
	JLabel fontLabel = new JLabel("Font:");

	JLabel fontSizeLabel = new JLabel("Size:");

	JComboBox fontComboBox = new JComboBox();

	LabeledSlider fontSizeSlider = new LabeledSlider(8, 150, false);

	JPanel panel;

	/**
	 * Initialize the preference
	 */
	public TextBoxPreference() {
		super("Default Text", TEXT_GROUP);

		FontChooser.initFonts(fontComboBox, null, null);
		fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));

		this.fontSizeSlider.setPrefix("");
		this.fontSizeSlider.setSuffix("pt");

		panel = new JPanel(new GridBagLayout());

		Insets normalInset = new Insets(3, 3, 3, 3);

		GridBagConstraints c = new GridBagConstraints();
		// Labels get a wider left inset of 10 than the controls. The last row holds an empty panel
		// with weighty 1 that takes up the spare height, so both rows stay at the top.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = normalInset;

		c.gridwidth = 1;
		c.gridwidth = 1;
		c.insets = new Insets(3, 10, 3, 3);
		panel.add(fontLabel, c);
		c.gridx++;
		c.insets = normalInset;
		panel.add(fontComboBox, c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.insets = new Insets(3, 10, 3, 3);
		panel.add(fontSizeLabel, c);
		c.gridx++;
		c.insets = normalInset;
		panel.add(fontSizeSlider, c);

		c.weighty = 1;
		c.gridy++;
		panel.add(new JPanel(), c);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		// Matching runs in two passes: first a case-insensitive exact match, then a case-sensitive
		// prefix match. For example, a stored "Arial" with no exact entry picks the first item
		// that starts with "Arial". Setting index to the item count ends each loop at its first
		// hit. If neither pass finds a match, the combo box keeps whatever selection it already
		// had.
		String name = PreferenceManager.roaming.getString("font.default", "Arial");
		boolean hit = false;
		// find an exact match up first to avoid picking up something close
		for (int index = 0; index < fontComboBox.getItemCount(); index++) {
			String item = fontComboBox.getItemAt(index).toString();
			if (item.equalsIgnoreCase(name)) {
				hit = true;
				fontComboBox.setSelectedIndex(index);
				index = fontComboBox.getItemCount();
			}
		}
		if (!hit) {
			// still not found - fall back to a prefix match
			for (int index = 0; index < fontComboBox.getItemCount(); index++) {
				String item = fontComboBox.getItemAt(index).toString();
				if (item.startsWith(name)) {
					hit = true;
					fontComboBox.setSelectedIndex(index);
					index = fontComboBox.getItemCount();
				}
			}

		}

		fontSizeSlider.setFloatValue(PreferenceManager.roaming.getFloat("fontsize.default", 24.0f));
	}

	public boolean isDirty() {
		String prefFont = PreferenceManager.roaming.getString("font.default", "Arial");
		String font = fontComboBox.getSelectedItem().toString();
		float prefSize = PreferenceManager.roaming.getFloat("fontsize.default", 24.0f);
		float sliderSize = fontSizeSlider.getFloatValue();
		// Unlike load, this name comparison is case-sensitive, so a stored "arial" that load
		// matched to "Arial" still counts as dirty. Sizes are compared as exact floats.
		return !prefFont.equals(font) || (prefSize != sliderSize);
	}

	public boolean save() throws Exception {
		String font = fontComboBox.getSelectedItem().toString();
		// Stores the text form of the selected item, which is the string that load and isDirty
		// compare against.
		PreferenceManager.roaming.setString("font.default", font);
		PreferenceManager.roaming.setFloat("fontsize.default", fontSizeSlider.getFloatValue());
		return true;
	}
}
