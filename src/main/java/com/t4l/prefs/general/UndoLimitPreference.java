package com.t4l.prefs.general;

import com.t4l.action.ActionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Lets the user set how many actions can be undone.
 */
public class UndoLimitPreference extends Preference {
	/** The key of the undo limit in the roaming preferences. */
	public static final String prefKey = "undo.limit";

	/** The limit when none is stored. */
	public static final long DEFAULT_LIMIT = 50;

	/** The highest limit offered. */
	public static final int MAX_LIMIT = 1000;

	private final JSpinner spinner = new JSpinner(new SpinnerNumberModel((int) DEFAULT_LIMIT, 1, MAX_LIMIT, 1));

	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	public UndoLimitPreference() {
		super(Messages.getString("prefsUndoLimit"), GENERAL_GROUP);
		panel.add(new JLabel(Messages.getString("prefsUndoLimitLabel")));
		panel.add(spinner);
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	private static long getStoredLimit() {
		long l = PreferenceManager.roaming.getLong(prefKey, DEFAULT_LIMIT);
		// Clamped to 1..MAX_LIMIT: a stored 5000 gives 1000 and 0 gives 1; a value that does not
		// parse gives DEFAULT_LIMIT.
		return Math.max(1, Math.min(MAX_LIMIT, l));
	}

	public void load() throws Exception {
		spinner.setValue(new Integer((int) getStoredLimit()));
	}

	public boolean isDirty() {
		// Compared with the clamped limit, so a stored out-of-range value that load() corrected
		// does not count as a change.
		return ((Number) spinner.getValue()).longValue() != getStoredLimit();
	}

	/** Stores the limit, and applies it to the actions done from now on. */
	public boolean save() throws Exception {
		long l = ((Number) spinner.getValue()).longValue();
		PreferenceManager.roaming.setLong(prefKey, l);
		ActionManager.undoLimit = l;
		return true;
	}
}
