package com.t4l.swing;

import javax.swing.JCheckBoxMenuItem;

/**
 * The check box menu item used in the View menus. Clicking it toggles the state and fires an
 * item event; the frame listens to item events only (its action listener is removed from it).
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem {
	/**
	 * Adds nothing to JCheckBoxMenuItem; only the type differs.
	 */
	public BetterCheckBoxMenuItem(String text) {
		super(text);
	}
}
