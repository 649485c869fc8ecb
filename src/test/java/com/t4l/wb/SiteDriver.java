package com.t4l.wb;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Drives main windows (made by FrameFixture, as WebBlender makes them) through their menus, and
 * answers the dialogs they open as a user would: a file typed into the file dialog, a button
 * pressed. One window more is kept open, so that closing a window never ends the program.
 */
class SiteDriver {
	/** ActionManager loads this listener by name: naming it here compiles it with the tests too. */
	static final Class THUMBNAILS = com.t4l.visual.action.ThumbnailActionListener.class;

	/**
	 * Opened first and never closed, so at least one window always stays open.
	 */
	private static WebBlenderFrame keeper;

	/**
	 * The first call opens two windows, the keeper and the one returned. Later calls open one.
	 */
	static WebBlenderFrame open() throws Exception {
		if (keeper == null)
			keeper = FrameFixture.open();
		return FrameFixture.open();
	}

	static void close(final WebBlenderFrame f) throws Exception {
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.setVisible(false);
				f.dispose();
			}
		});
	}

	/** Clicks (later, on the event thread) the menu item of the frame that performs the action. */
	static void choose(WebBlenderFrame f, Action action) {
		// The search starts at the menu bar, so only menu items count.
		final AbstractButton b = find(f.getJMenuBar(), action);
		if (b == null)
			fail("no menu item for " + action.getValue(Action.NAME));
		click(b);
	}

	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// doClick(0) skips the pause that doClick() holds the button pressed.
				b.doClick(0);
			}
		});
	}

	/** The button (or menu item) under c made for the action, or with this text. */
	static AbstractButton find(Component c, Object actionOrText) {
		// A JMenu is never matched itself, only searched. Its items are found through
		// getMenuComponents, since a menu keeps them in its popup rather than among its own
		// components.
		if (c instanceof AbstractButton && !(c instanceof JMenu)) {
			AbstractButton b = (AbstractButton) c;
			// Matches either the very same Action or equal text, so one argument serves both kinds
			// of search.
			if (b.getAction() == actionOrText || actionOrText.equals(b.getText()))
				return b;
		}
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < kids.length; i++) {
			AbstractButton b = find(kids[i], actionOrText);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Presses the button with this text in the dialog that shows. */
	static void press(final String text) throws Exception {
		final AbstractButton[] b = new AbstractButton[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i].isShowing() && !(w[i] instanceof WebBlenderFrame) && (b[0] = find(w[i], text)) != null)
						return true;
				return false;
			}
		});
		click(b[0]);
	}

	/** Types the file into the file dialog that shows, and confirms it. */
	static void answerFileDialog(final File file) throws Exception {
		final JFileChooser[] fc = new JFileChooser[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i].isShowing() && (fc[0] = chooser(w[i])) != null)
						return true;
				return false;
			}
		});
		// The file is set and approved on the event thread, while this thread returns and goes on.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fc[0].setSelectedFile(file);
				fc[0].approveSelection();
			}
		});
	}

	private static JFileChooser chooser(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		Component[] kids = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < kids.length; i++) {
			JFileChooser f = chooser(kids[i]);
			if (f != null)
				return f;
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds, checking every 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	/** Waits until the frame's actions are done and the event queue has caught up. */
	static void settle(WebBlenderFrame f) throws Exception {
		// A short pause comes first, so work posted through invokeLater by a click has started
		// before the actions are awaited.
		Thread.sleep(150);
		FrameFixture.settle(f);
	}
}
