/*
 * Provides the spelling settings panel. Each of its five check boxes says whether a kind of word
 * is checked, while each stored SpellCheck key says whether that kind is ignored. The constructor
 * stacks the boxes in one column, and load and save translate between the two meanings by negating
 * every value, so the two methods must stay in step key for key.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.spell.SpellCheck;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Allows the user to select the spelling preferences
 * 
 */
public class SpellCheckPreference extends Preference {
	JCheckBox checkUpperCase = new JCheckBox(Messages.getString("prefsSpellingCheckUpperCase"));

	JCheckBox checkMixedCase = new JCheckBox(Messages.getString("prefsSpellingCheckMixed"));

	JCheckBox checkInternetAddress = new JCheckBox(Messages.getString("prefsSpellingCheckInternetAddress"));

	JCheckBox checkWordsWithNumbers = new JCheckBox(Messages.getString("prefsSpellingCheckNumbers"));

	JCheckBox checkCapitalization = new JCheckBox(Messages.getString("prefsSpellingCheckCaps"));

	JPanel panel= new JPanel(new GridBagLayout());

	/**
	 * Sets up the panel
	 */
	public SpellCheckPreference() {
		super(Messages.getString("prefsSpelling"), TEXT_GROUP);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		// The boxes sit one per row in column 0. The final empty panel takes all the spare weight,
		// which keeps the boxes packed at the top left.
		panel.add(checkUpperCase, c);
		c.gridy++;
		panel.add(checkMixedCase, c);
		c.gridy++;
		panel.add(checkInternetAddress, c);
		c.gridy++;
		panel.add(checkWordsWithNumbers, c);
		c.gridy++;
		panel.add(checkCapitalization, c);
		c.gridy++;
		c.weighty = 1;
		c.weightx = 1;
		panel.add(new JPanel(), c);
	}

	public boolean isDirty() {
		return false;
	}

	public void load() throws Exception {
		// Each box shows the negation of its ignore flag. The first three flags default to true,
		// so those boxes start unchecked. Digit words and sentence capitalization default to
		// false, so those boxes start checked.
		boolean sel = true;
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, true);
		checkUpperCase.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREMIXEDCASE, true);
		checkMixedCase.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
		checkInternetAddress.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, false);
		checkWordsWithNumbers.setSelected(!sel);
		
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
		checkCapitalization.setSelected(!sel);
	}

	public boolean save() throws Exception {
		// Writes the negation of each box; for example, a checked upper-case box stores false
		// under SPELL_IGNOREUPPERCASE.
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREMIXEDCASE, !checkMixedCase.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES,
				!checkInternetAddress.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());

		return true;
	}

	public JPanel getPanel() {
		return panel;
	}
}
