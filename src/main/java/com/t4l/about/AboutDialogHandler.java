package com.t4l.about;

/**
 * Shows the about dialog when asked.
 */
public interface AboutDialogHandler {
	/**
	 * A single About choice calls this on every handler registered.
	 */
	void aboutDialogRequested();
}
