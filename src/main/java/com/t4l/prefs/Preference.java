package com.t4l.prefs;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One panel of settings in a preferences dialog. It reads the settings into its controls
 * in <code>load()</code> and stores them from the controls in <code>save()</code>.
 */
public abstract class Preference {
	public static final String GENERAL_GROUP = "General";

	public static final String TEXT_GROUP = "Text";

	public static final String LIBRARY_GROUP = "Library";

	public static final String RESET_GROUP = "Reset";

	/**
	 * @param group the group of settings this panel belongs to (the dialog places its
	 *          panels itself, so it is not kept)
	 */
	public Preference(String group) {
	}

	/**
	 * @param name the name of this panel
	 * @param group the group of settings this panel belongs to (neither is kept)
	 */
	public Preference(String name, String group) {
	}

	/**
	 * Null until setHost() is called; getHost() then works the host out from the panel each time.
	 */
	private Component host;

	/** Sets the window that hosts this panel, the owner of the dialogs it shows. */
	public void setHost(Component host) {
		this.host = host;
	}

	/**
	 * Returns the window set by <code>setHost()</code>, or else the frame that shows this
	 * panel (or owns the dialog that shows it), or null.
	 */
	public Component getHost() {
		if (host != null)
			return host;
		JPanel panel = getPanel();
		// With no panel there is no host; a panel not yet in a window also ends in null below.
		if (panel == null)
			return null;
		Window w = SwingUtilities.getWindowAncestor(panel);
		// Climbs the owners so a panel shown in a dialog gets the frame that owns the dialog; a
		// chain with no frame ends in null.
		while (w != null && !(w instanceof java.awt.Frame))
			w = w.getOwner();
		return w;
	}

	/** Returns the panel with the controls of these settings. */
	public abstract JPanel getPanel();

	/** Puts the stored settings in the controls. */
	public abstract void load() throws Exception;

	/** Tells whether the controls hold changes that are not stored yet. */
	public abstract boolean isDirty();

	/**
	 * Stores the settings of the controls.
	 *
	 * @return whether anything was stored
	 */
	public abstract boolean save() throws Exception;
}
