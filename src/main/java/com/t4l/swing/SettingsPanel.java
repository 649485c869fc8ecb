package com.t4l.swing;

/**
 * A saveable panel whose settings are stored under a name, so that several named sets of the
 * same settings can be kept (for example one per export target). Changing the name loads the
 * settings stored under it.
 */
public abstract class SettingsPanel extends SaveablePanel {
	/** Switches to the settings stored under this name. */
	public abstract void setSettings(String name);

	/** The name the settings are stored under. */
	public abstract String getSettings();
}
