/*
 * Checks several Swing widgets on their own, without a main window. The sorted list model, the
 * start/stop counter, the colour-only paint chooser, popup placement and the labelled slider each
 * get one test. The last test opens a modal settings dialog on a worker thread and presses its
 * buttons from the test thread through the event queue. The two click helpers search every showing
 * dialog, depth first, for a button by its text, and retry for about five seconds before failing.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class WidgetRulesTest {
	@Test
	public void sortedModelKeepsOrderAndResortsOnNewComparator() {
		SortedListModel m = new SortedListModel();
		// After "b", "d", "a" and then a separate batch with "c", the model holds a, b, c, d, so
		// "c" lands at index 2 even though it was added later.
		m.addAll(new Object[] { "b", "d", "a" });
		m.addAll(new Object[] { "c" });
		assertEquals(2, m.indexOf("c"));
		assertEquals("abcd", join(m));
		// A new comparator reorders the elements already held: reversing compareTo turns abcd into
		// dcba.
		m.setComparator(new Comparator() {
			public int compare(Object a, Object b) {
				return ((String) b).compareTo((String) a);
			}
		});
		assertEquals("dcba", join(m));
		// The second removal returns false because the element is already gone; in the remaining
		// d, b, a the element "a" then sits at index 2.
		assertTrue(m.removeElement("c"));
		assertFalse(m.removeElement("c"));
		assertEquals(2, m.indexOf("a"));
		m.removeAllElements();
		assertEquals(0, m.getSize());
	}

	/**
	 * Concatenates the elements in model order; since each test element is a one-letter string,
	 * the result spells out the order directly.
	 */
	static String join(SortedListModel m) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m.getSize(); i++)
			sb.append(m.getElementAt(i));
		return sb.toString();
	}

	/** Background jobs and dialogs share idlers: it spins until every start is matched. */
	@Test
	public void idlerCountsStartsAndStops() {
		JIdler idler = new JIdler();
		// Two starts need two stops: after the first stop the idler is still active.
		idler.start();
		idler.start();
		idler.stop();
		assertTrue(idler.isActive());
		idler.stop();
		assertFalse(idler.isActive());
		idler.stop(); // more stops than starts are ignored
		idler.start();
		assertTrue(idler.isActive());
		// stopAll clears every pending start at once, so two unmatched starts still end inactive.
		idler.start();
		idler.stopAll();
		assertFalse(idler.isActive());
	}

	@Test
	public void colorOnlyPaintChooserTakesASavedColor() {
		PaintChooserPanel p = new PaintChooserPanel();
		// Setting the saved paint leaves the panel matching its saved state, so isDirty is
		// expected to stay false.
		p.setSavedPaint(Color.red);
		assertEquals(Color.red, p.getSavedPaint());
		assertFalse(p.isDirty());
	}

	@Test
	public void popupIsMovedBackOntoTheScreen() {
		Rectangle screen = new Rectangle(0, 0, 800, 600);
		Dimension d = new Dimension(100, 200);
		// A 100 by 200 popup at (750,500) would reach x 850 and y 700, past the 800 by 600 screen,
		// so it moves left and up to (700,400); a negative x is raised to 0, and a point that
		// already fits is kept.
		assertEquals(new Point(700, 400), FixedPopupMenu.fit(new Point(750, 500), d, screen));
		assertEquals(new Point(0, 10), FixedPopupMenu.fit(new Point(-20, 10), d, screen));
		assertEquals(new Point(30, 40), FixedPopupMenu.fit(new Point(30, 40), d, screen));
	}

	@Test
	public void sliderValuesStayInRangeAndSafeSettingIsSilent() {
		LabeledSlider s = new LabeledSlider(8f, 150f, false);
		// A one-element array lets the anonymous listener count events through a final local.
		final int[] events = new int[1];
		s.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				events[0]++;
			}
		});
		s.setFloatValue(24f);
		assertEquals(24f, s.getFloatValue(), 0.001f);
		assertEquals(1, events[0]);
		// The safe setter lowers 200 to the maximum 150 but fires no change event, so the count
		// stays 1; the plain setter below raises 2 to the minimum 8 and does fire.
		s.setFloatValueSafely(200f);
		assertEquals(150f, s.getFloatValue(), 0.001f);
		assertEquals(1, events[0]);
		s.setFloatValue(2f);
		assertEquals(8f, s.getFloatValue(), 0.001f);
		assertEquals(2, events[0]);
	}

	/** Finds the button with the given text in the showing dialog and clicks it. */
	static void click(final String text) throws Exception {
		// Up to 100 tries, 50 ms apart, give the dialog thread about five seconds to show its
		// dialog.
		for (int tries = 0; tries < 100; tries++) {
			final boolean[] done = new boolean[1];
			// The window list and the button search run on the event thread through invokeAndWait,
			// so the flag is set before the test thread reads it.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length && !done[0]; i++) {
						if (w[i] instanceof JDialog && w[i].isShowing())
							done[0] = click((JDialog) w[i], text);
					}
				}
			});
			if (done[0])
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("No showing button " + text);
	}

	/**
	 * Searches the container's children depth first; the first button whose text equals the given
	 * text is clicked and the search stops.
	 */
	static boolean click(Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				((JButton) child).doClick();
				return true;
			}
			if (child instanceof Container && click((Container) child, text))
				return true;
		}
		return false;
	}

	/** The preferences job rests on this: OK saves the settings, Cancel puts the saved ones back. */
	@Test
	public void dialogSavesOnOkAndReloadsOnCancel() throws Exception {
		final int[] loads = new int[1], saves = new int[1], result = new int[1];
		// The panel reports itself dirty every time, and load and save only count their calls for
		// the checks at the end.
		final SaveablePanel panel = new SaveablePanel() {
			public void load() {
				loads[0]++;
			}

			public boolean save() {
				saves[0]++;
				return true;
			}

			public boolean isDirty() {
				return true;
			}
		};
		String[] buttons = { SaveablePanel.ok, SaveablePanel.cancel };
		int[] expected = { SaveablePanel.OK_OPTION, SaveablePanel.CANCEL_OPTION };
		for (int i = 0; i < buttons.length; i++) {
			// showDialog blocks until a button is pressed, so it runs on its own thread while
			// click presses OK on the first pass and Cancel on the second.
			Thread t = new Thread() {
				public void run() {
					result[0] = panel.showDialog(null, "Settings");
				}
			};
			t.start();
			click(buttons[i]);
			// Waits at most ten seconds for the dialog to close before checking the option it
			// returned.
			t.join(10000);
			assertEquals(expected[i], result[0]);
		}
		// One save from the OK pass and one load from the Cancel pass.
		assertEquals(1, saves[0]);
		assertEquals(1, loads[0]);
	}
}
