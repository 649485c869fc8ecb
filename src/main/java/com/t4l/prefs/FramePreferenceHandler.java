package com.t4l.prefs;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Shows a frame's preferences when the "Preferences" item of the application menu is
 * chosen, by performing the frame's preferences action (see
 * <code>PreferenceManager.addPreferenceHandler()</code>).
 */
public class FramePreferenceHandler {
	private final Frame frame;

	private final Action action;

	/**
	 * @param frame the frame the preferences belong to
	 * @param action the action that shows the preferences
	 * @param opensDialog whether the action opens a dialog (the application menu names
	 *          its own item, so this is not used)
	 */
	public FramePreferenceHandler(Frame frame, Action action, boolean opensDialog) {
		this.frame = frame;
		this.action = action;
	}

	public Frame getFrame() {
		return frame;
	}

	/** Performs the preferences action on the event thread, if it is enabled. */
	public void showPreferences() {
		Runnable r = new Runnable() {
			public void run() {
				// Checked when the runnable runs, not when showPreferences() is called, so an
				// action disabled in between is not performed.
				if (!action.isEnabled())
					return;
				Object command = action.getValue(Action.ACTION_COMMAND_KEY);
				// The frame is the event's source; the command is the action's own command string,
				// or null.
				action.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED,
					command == null ? null : command.toString()));
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
