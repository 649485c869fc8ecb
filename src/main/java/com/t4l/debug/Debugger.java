package com.t4l.debug;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The debugging switches of the program. Each switch is a bit of a mask; a switch is on
 * only while debugging is on. Listeners are told when debugging or a switch changes.
 * <p>
 * Debugging is turned on by launching with "-debug", or from the About dialog by typing
 * the debugging password, which is the value of the system property
 * <code>com.t4l.debug.password</code>; without that property, it cannot be turned on from
 * the dialog.
 */
public class Debugger {
	/** Debugging itself: the program's own debugging code. */
	public static final int DEBUG_MASK = 1;

	/** Shows where lists repaint. */
	public static final int REPAINT_MASK = 2;

	/** Writes the images the image factory makes to files. */
	public static final int IMAGE_OUTPUT_MASK = 4;

	/** Reports images checked out and not returned when the program ends. */
	public static final int SHUTDOWN_CHECKOUT_IMAGE_MASK = 8;

	/** Logs every undoable action to a file. */
	public static final int ACTION_LOG_MASK = 16;

	/** Prints what passes through the clipboard. */
	public static final int CLIPBOARD_MASK = 32;

	/** Shows the button that removes the registration. */
	public static final int UNREGISTER_MASK = 64;

	/** The names of the switches, in the order of their bits. */
	static final String[] NAMES = { "Debugging", "Show Repaints", "Output Images", "Report Checked-out Images",
		"Log Actions", "Log Clipboard", "Show Unregister Button" };

	/** The system property that holds the debugging password. */
	public static final String PASSWORD_PROPERTY = "com.t4l.debug.password";

	private static boolean debugging = false;

	/**
	 * At first only the program's own debugging code is on.
	 */
	private static int mask = DEBUG_MASK;

	private static final Vector listeners = new Vector();

	public static boolean isDebugging() {
		return debugging;
	}

	/** Turns debugging on or off. */
	public static void setDebugging(boolean b) {
		// Listeners are told after the lock is released, so it is never held while they run.
		synchronized (Debugger.class) {
			// Setting the current state tells no one.
			if (debugging == b)
				return;
			debugging = b;
		}
		fireChange();
	}

	/** Tells whether debugging is on and every switch of the mask is on. */
	public static boolean getMask(int m) {
		synchronized (Debugger.class) {
			// Every bit of m must be on: getMask(2 | 4) needs both; getMask(0) is just whether
			// debugging is on.
			return debugging && (mask & m) == m;
		}
	}

	/** Turns the switches of a mask on or off. */
	public static void setMask(int m, boolean b) {
		synchronized (Debugger.class) {
			int old = mask;
			if (b)
				mask |= m;
			else
				mask &= ~m;
			// No event when no bit changed, such as turning on a switch that is already on.
			if (old == mask)
				return;
		}
		fireChange();
	}

	public static void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			// A listener added twice is told once.
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	private static void fireChange() {
		ChangeListener[] l;
		synchronized (listeners) {
			// A copy, so listeners are called without the lock and may add listeners while being
			// told.
			l = (ChangeListener[]) listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(Debugger.class);
		for (int a = 0; a < l.length; a++)
			l[a].stateChanged(e);
	}

	/**
	 * Asks for the debugging password, and turns debugging on if it is right.
	 *
	 * @return whether debugging was turned on
	 */
	public static boolean askPassword(Frame owner) {
		String password = System.getProperty(PASSWORD_PROPERTY);
		// An empty property counts as unset.
		if (password == null || password.length() == 0) {
			JOptionPane.showMessageDialog(owner, "Debugging cannot be turned on here.", "Debugging",
				JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		JPasswordField field = new JPasswordField(16);
		int r = JOptionPane.showConfirmDialog(owner, field, "Debugging Password", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		// Cancel or closing the dialog returns false without a message.
		if (r != JOptionPane.OK_OPTION)
			return false;
		if (!password.equals(new String(field.getPassword()))) {
			JOptionPane.showMessageDialog(owner, "That password is not right.", "Debugging",
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// This tells the listeners, so the Debug menu appears.
		setDebugging(true);
		return true;
	}
}
