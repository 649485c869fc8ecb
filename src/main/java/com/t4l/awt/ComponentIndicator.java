package com.t4l.awt;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Follows the mouse (and optionally keys) over a component: whether the mouse
 * is over it, whether a button is held down on it, and whether one of the given
 * keys is held while it has the focus. The component is repainted when any of
 * these change.
 */
public class ComponentIndicator implements MouseListener, KeyListener {
	final JComponent component;

	final boolean trackRollover, trackPress;

	final char[] keys;

	boolean rollover = false;

	boolean mousePressed = false;

	boolean keyPressed = false;

	/**
	 * @param trackRollover
	 *          true to follow the mouse entering and leaving.
	 * @param trackPress
	 *          true to follow mouse presses.
	 * @param keys
	 *          the keys that count as pressing the component.
	 */
	public ComponentIndicator(JComponent c, boolean trackRollover, boolean trackPress, char[] keys) {
		this.component = c;
		this.trackRollover = trackRollover;
		this.trackPress = trackPress;
		// Null means no keys; the key listener is added only when there are keys.
		this.keys = keys == null ? new char[0] : keys;
		c.addMouseListener(this);
		if (this.keys.length > 0)
			c.addKeyListener(this);
	}

	/**
	 * Whether the component is held down: by a mouse button, with the mouse over it, or by
	 * one of the keys.
	 */
	public boolean isMousePressed() {
		// A mouse press counts only while the mouse is still over the component.
		return (mousePressed && rollover) || keyPressed;
	}

	private void set(boolean r, boolean m, boolean k) {
		// Repaints only when something changed.
		if (r != rollover || m != mousePressed || k != keyPressed) {
			rollover = r;
			mousePressed = m;
			keyPressed = k;
			component.repaint();
		}
	}

	public void mouseEntered(MouseEvent e) {
		// Without rollover tracking the state is still kept for isMousePressed, but nothing is
		// repainted.
		if (trackRollover)
			set(true, mousePressed, keyPressed);
		else
			rollover = true;
	}

	public void mouseExited(MouseEvent e) {
		if (trackRollover)
			set(false, mousePressed, keyPressed);
		else
			rollover = false;
	}

	public void mousePressed(MouseEvent e) {
		// Presses on a disabled component are ignored; a release is always taken.
		if (trackPress && component.isEnabled())
			set(true, true, keyPressed);
	}

	public void mouseReleased(MouseEvent e) {
		if (trackPress)
			set(rollover, false, keyPressed);
	}

	public void mouseClicked(MouseEvent e) {
	}

	private boolean isKey(KeyEvent e) {
		for (int a = 0; a < keys.length; a++)
			if (keys[a] == e.getKeyChar())
				return true;
		return false;
	}

	public void keyPressed(KeyEvent e) {
		if (isKey(e))
			set(rollover, mousePressed, true);
	}

	public void keyReleased(KeyEvent e) {
		if (isKey(e))
			set(rollover, mousePressed, false);
	}

	public void keyTyped(KeyEvent e) {
	}
}
