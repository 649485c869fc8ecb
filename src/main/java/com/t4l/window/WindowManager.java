package com.t4l.window;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Keeps the application's document windows: places and shows new ones, closes them (letting
 * them ask to save their changes), and ends the program when the last one closes (except on the Mac,
 * where a program stays open without windows).
 */
public class WindowManager {
	/** Whether the program runs on Mac OS. */
	public static final boolean usingMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	/** Set once the program has begun to quit; background work stops when it sees it. */
	public static boolean systemClosing = false;

	private static final Vector frames = new Vector();
	private static final int CASCADE = 22;

	private WindowManager() {
	}

	/** Whether the program is quitting, so no more dialogs should be shown. */
	public static boolean isTryingToQuit() {
		return systemClosing;
	}

	/**
	 * The frame the user works in: the active frame, else the most recent visible frame this
	 * manager keeps, else any visible frame; null if there is none.
	 */
	public static Frame getForemost() {
		Frame[] all = Frame.getFrames();
		for (int i = 0; i < all.length; i++)
			if (all[i].isActive())
				return all[i];
		synchronized (frames) {
			for (int i = frames.size() - 1; i >= 0; i--) {
				Frame f = (Frame) frames.get(i);
				if (f.isVisible())
					return f;
			}
		}
		for (int i = all.length - 1; i >= 0; i--)
			if (all[i].isVisible())
				return all[i];
		return null;
	}

	/** The frames this manager keeps that are still open, oldest first. */
	public static Frame[] getFrames() {
		synchronized (frames) {
			return (Frame[]) frames.toArray(new Frame[frames.size()]);
		}
	}

	/** Centers the window on the screen. */
	public static void centerWindow(Window w) {
		Rectangle screen = getScreenBounds();
		Dimension d = w.getSize();
		w.setLocation(screen.x + Math.max(0, (screen.width - d.width) / 2), screen.y + Math.max(0, (screen.height - d.height) / 2));
	}

	private static Rectangle getScreenBounds() {
		if (GraphicsEnvironment.isHeadless())
			return new Rectangle(0, 0, 1024, 768);
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/**
	 * Takes a new document window into the manager's keeping and shows it.
	 *
	 * @param cascade place it below and right of the foremost kept window (the first window is
	 *            centered).
	 * @param maximize fill the screen.
	 * @param exitWhenClosed end the program when this window closes, even on the Mac.
	 */
	public static void handleNewFrame(final JFrame frame, boolean cascade, boolean maximize, final boolean exitWhenClosed) {
		Frame previous = null;
		synchronized (frames) {
			for (int i = frames.size() - 1; i >= 0 && previous == null; i--)
				if (((Frame) frames.get(i)).isVisible())
					previous = (Frame) frames.get(i);
			if (!frames.contains(frame))
				frames.add(frame);
		}
		Rectangle screen = getScreenBounds();
		if (maximize) {
			frame.setBounds(screen);
		} else {
			Dimension d = frame.getSize();
			d.width = Math.min(d.width, screen.width);
			d.height = Math.min(d.height, screen.height);
			frame.setSize(d);
			if (cascade && previous != null) {
				Point p = previous.getLocation();
				p.translate(CASCADE, CASCADE);
				if (p.x + d.width > screen.x + screen.width || p.y + d.height > screen.y + screen.height)
					p = new Point(screen.x, screen.y);
				frame.setLocation(p);
			} else {
				centerWindow(frame);
			}
		}
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				frameClosed(frame, exitWhenClosed);
			}
		});
		frame.setVisible(true);
		frame.toFront();
	}

	private static void frameClosed(Frame frame, boolean exitWhenClosed) {
		boolean last;
		synchronized (frames) {
			frames.remove(frame);
			last = frames.size() == 0;
		}
		if (exitWhenClosed || (last && !usingMac)) {
			systemClosing = true;
			System.exit(0);
		}
	}

	/**
	 * Closes the frame. When asked to, the frame is first sent a window-closing event, so that it
	 * can ask whether to save its changes (an ApplicationFrame does) and refuse to close.
	 *
	 * @param askToSave let the frame ask before it drops unsaved changes.
	 * @return whether the frame is closed (false if the user cancelled or a save failed).
	 */
	public static boolean tryToClose(Frame frame, boolean askToSave) {
		if (askToSave) {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return !(frame.isDisplayable() && frame.isVisible());
		}
		frame.setVisible(false);
		frame.dispose();
		return true;
	}
}
