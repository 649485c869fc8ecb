package com.t4l.wb;

import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** A main window on the screen, and the hands of a user on it, for the tests of page objects. */
public class FrameFixture {
	/**
	 * Set once the first window is opened; the preference and image setup runs once per test run
	 * and later windows reuse it.
	 */
	static boolean started;

	public static WebBlenderFrame open() throws Exception {
		if (!started) {
			// Preferences go to a fresh temporary folder, set before PreferenceManager is
			// initialized.
			File dir = Files.createTempDirectory("wbobjects").toFile();
			System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY, new File(dir, "prefs").getAbsolutePath());
			PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
			ImageUtilities.initialize(true);
			started = true;
		}
		// A one-element array lets the event-thread Runnable hand the new frame back to this
		// thread.
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		edt(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
				f[0].setVisible(true);
			}
		});
		settle(f[0]);
		return f[0];
	}

	/**
	 * Runs r on the event dispatch thread and waits for it. On that thread already, r runs at
	 * once, since invokeAndWait there would throw.
	 */
	public static void edt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the actions started so far are done and the screen is up to date. */
	public static void settle(WebBlenderFrame f) throws Exception {
		// Two rounds are needed: events queued before the empty Runnable may start more actions,
		// and those actions may post more events.
		for (int i = 0; i < 2; i++) {
			f.getActionManager().waitForActionsToFinish();
			edt(new Runnable() {
				public void run() {
				}
			});
		}
	}

	/** The editor of the given class among those of the Options tab. */
	public static Editor editor(WebBlenderFrame f, Class c) {
		return find(f.getEditingPanel().getObjectEditors(), c);
	}

	/**
	 * Depth first: an editor inside a CompoundObjectEditor is found before the editors listed
	 * after it. Returns null when no editor is an instance of c.
	 */
	static Editor find(Editor[] e, Class c) {
		for (int i = 0; i < e.length; i++) {
			if (c.isInstance(e[i]))
				return e[i];
			if (e[i] instanceof CompoundObjectEditor) {
				Editor r = find(((CompoundObjectEditor) e[i]).getEditors(), c);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** The item of the Object menu with this text, as the menu shows it for the selection. */
	public static JMenuItem objectMenuItem(WebBlenderFrame f, String text) throws Exception {
		final JMenu menu = f.getObjectMenu();
		edt(new Runnable() {
			public void run() {
				// Selecting the menu fires its menu listeners as a user's opening would, so the
				// items match the current selection. It is deselected at once so no popup stays
				// open.
				menu.setSelected(true);
				menu.setSelected(false);
			}
		});
		return (JMenuItem) button(menu.getPopupMenu(), text);
	}

	/** The first button (or menu item) under c whose text is this. */
	public static AbstractButton button(Container c, String text) {
		// Depth first, with an exact text match. Returns null when nothing matches.
		Component[] k = c.getComponents();
		for (int i = 0; i < k.length; i++) {
			if (k[i] instanceof AbstractButton && text.equals(((AbstractButton) k[i]).getText()))
				return (AbstractButton) k[i];
			if (k[i] instanceof Container) {
				AbstractButton b = button((Container) k[i], text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** A mouse event on the page, at a point in page coordinates. */
	public static void mouse(WebBlenderFrame f, int id, Point2D p, int clicks) throws Exception {
		final JComponent c = (JComponent) f.getPreview().getContentPanel();
		// Page coordinates become screen coordinates of the preview, rounded to whole pixels for
		// the event.
		Point2D s = f.getPreview().transformToScreen(p);
		// Only press and drag carry the button-1 down modifier; release and click carry none.
		final MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED
				|| id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, (int) Math.round(s.getX()),
				(int) Math.round(s.getY()), clicks, false, MouseEvent.BUTTON1);
		edt(new Runnable() {
			public void run() {
				c.dispatchEvent(e);
			}
		});
	}

	/** A drag with the mouse on the page from a to b (page coordinates). */
	public static void drag(WebBlenderFrame f, Point2D a, Point2D b) throws Exception {
		mouse(f, MouseEvent.MOUSE_PRESSED, a, 1);
		// Four steps, each a quarter of the way. From (0,0) to (100,40) the drags land at (25,10),
		// (50,20), (75,30) and (100,40).
		for (int i = 1; i <= 4; i++)
			mouse(f, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(a.getX() + (b.getX() - a.getX()) * i / 4, a.getY()
					+ (b.getY() - a.getY()) * i / 4), 1);
		mouse(f, MouseEvent.MOUSE_RELEASED, b, 1);
		mouse(f, MouseEvent.MOUSE_CLICKED, b, 1);
		settle(f);
	}

	/** A click (or double click) on the page. */
	public static void click(WebBlenderFrame f, Point2D a, int clicks) throws Exception {
		// Each press carries its click count, 1 and then 2 for a double click.
		for (int i = 1; i <= clicks; i++) {
			mouse(f, MouseEvent.MOUSE_PRESSED, a, i);
			mouse(f, MouseEvent.MOUSE_RELEASED, a, i);
			mouse(f, MouseEvent.MOUSE_CLICKED, a, i);
		}
		settle(f);
	}

	public static Point2D p(double x, double y) {
		return new Point2D.Double(x, y);
	}
}
