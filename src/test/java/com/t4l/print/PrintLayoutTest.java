/*
 * Checks how Print places Paintable pages on paper and how PrintPageDialog stores its choices.
 * Page records each page's bounds as the transform it is painted with maps them. layOut prints
 * five pages on a 2 by 2 grid until Print reports NO_SUCH_PAGE, and expects two sheets with every
 * recorded rectangle inside the imageable area. BoundedPage instead records whether its bounds
 * meet the clip. The dialog test clicks the controls, reads the saved settings from the roaming
 * store and closes the printer dialog that follows.
 */
package com.t4l.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Vector;

import com.t4l.prefs.PreferenceManager;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The layout of pages on paper: every page lands inside the paper's imageable area. */
public class PrintLayoutTest {
	/** A page that records where on the paper it is drawn. */
	static class Page implements Paintable {
		int w, h;
		Vector drawnAt;

		Page(int w, int h, Vector drawnAt) {
			this.w = w;
			this.h = h;
			this.drawnAt = drawnAt;
		}

		public void paint(Graphics2D g, boolean useUpperLeft) {
			// The page's own rectangle is mapped through the current transform, so the record says
			// where on the sheet the page lands.
			drawnAt.add(g.getTransform().createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D());
		}

		public int getWidth() {
			return w;
		}

		public int getHeight() {
			return h;
		}
	}

	/** Lays out 5 pages of mixed sizes 2 by 2, and checks each sheet. */
	void layOut(int orientation, boolean scaling, float scale) {
		Paper paper = new Paper();
		paper.setSize(612, 792);
		// The margins are uneven (36 left, 72 right, 54 top, 90 bottom), which leaves an imageable
		// area of 504 by 648 points at (36, 54).
		paper.setImageableArea(36, 54, 612 - 36 - 72, 792 - 54 - 90);
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		pf.setOrientation(orientation);
		Vector drawn = new Vector();
		Paintable[] pages = new Paintable[5];
		for (int i = 0; i < pages.length; i++)
			pages[i] = new Page(i % 2 == 0 ? 800 : 300, 600, drawn);
		Print print = new Print(pages);
		print.setRows(2);
		print.setColumns(2);
		print.setScaling(scaling);
		print.setScale(scale);
		print.setOrientation(orientation);
		Rectangle2D area = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(),
				pf.getImageableWidth(), pf.getImageableHeight());
		int sheets = 0;
		// Sheets are printed by index until Print reports no such page, and 5 pages at 4 per sheet
		// need 2 sheets.
		while (true) {
			BufferedImage bi = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			int r = print.print(g, pf, sheets);
			g.dispose();
			if (r == Printable.NO_SUCH_PAGE)
				break;
			sheets++;
		}
		assertEquals(2, sheets);
		assertEquals(5, drawn.size());
		for (int i = 0; i < drawn.size(); i++) {
			Rectangle2D r = (Rectangle2D) drawn.get(i);
			assertTrue("page " + i + " at " + r + " outside " + area,
					area.contains(r.getX() + .01, r.getY() + .01, r.getWidth() - .02, r.getHeight() - .02));
		}
	}

	@Test
	public void fittedPagesStayInsideTheImageableArea() {
		layOut(PageFormat.PORTRAIT, false, 1);
		layOut(PageFormat.LANDSCAPE, false, 1);
	}

	@Test
	public void scaledPagesThatFitTheirCellStayInside() {
		// 800 wide at 0.25 is 200pt: each fits a cell of the 2 by 2 grid
		layOut(PageFormat.PORTRAIT, true, 0.25f);
		layOut(PageFormat.LANDSCAPE, true, 0.25f);
	}

	/** A page with bounds that records whether any of it is inside the clip. */
	static class BoundedPage extends Page implements HasBounds {
		BoundedPage(Vector shown) {
			super(200, 100, shown);
		}

		public void paint(Graphics2D g, boolean useUpperLeft) {
			// hitClip asks whether the page's rectangle meets the clip Print set, so a page
			// clipped away entirely records false.
			drawnAt.add(Boolean.valueOf(g.hitClip(0, 0, w, h)));
		}

		public Rectangle2D getBounds() {
			return new Rectangle2D.Double(0, 0, w, h);
		}

		public Point2D getCenter() {
			return new Point2D.Double(w / 2, h / 2);
		}
	}

	@Test
	public void scaledPagesWithBoundsSideBySideAreBothShown() {
		Vector shown = new Vector();
		Print print = new Print(new Paintable[] { new BoundedPage(shown), new BoundedPage(shown) });
		print.setColumns(2);
		// Sheet 0 holds both pages side by side, and each must meet the clip for the record to
		// read [true, true].
		print.print(new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics(), new PageFormat(), 0);
		assertEquals("[true, true]", shown.toString());
	}

	/** Closes the first dialog other than skip that shows within 10 s; false if none did. */
	static boolean closeDialog(Window skip) throws Exception {
		// 200 tries with 50 ms sleeps give the 10 s limit.
		for (int tries = 0; tries < 200; tries++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				// The print dialog itself is skipped, so only a dialog opened from it is closed.
				if (w[i] != skip && w[i] instanceof Dialog && w[i].isShowing()) {
					final Window d = w[i];
					// Hiding runs on the event thread, and invokeAndWait returns only once it is
					// done.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							d.setVisible(false);
						}
					});
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void twoPagesOnLandscapeSheetsGoSideBySide() throws Exception {
		final PrintPageDialog dialog = new PrintPageDialog(null, new Paintable[] { new Page(400, 300, new Vector()) }, false);
		// The dialog is shown from the event thread, while the test thread polls until it is on
		// screen before clicking.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		while (!dialog.isShowing())
			Thread.sleep(50);
		// All four clicks run in one event-thread task, and the settings are read only after that
		// task returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.twoPerPage.doClick();
				dialog.landscape.doClick();
				dialog.fit.doClick();
				dialog.printButton.doClick();
			}
		});
		// Two per page in landscape is expected as one row of two columns, and choosing fit stores
		// scaling as false.
		assertEquals(1, PreferenceManager.roaming.getInt(Print.ROWS, 0));
		assertEquals(2, PreferenceManager.roaming.getInt(Print.COLUMNS, 0));
		assertEquals(PageFormat.LANDSCAPE, PreferenceManager.roaming.getInt(Print.ORIENTATION, -1));
		assertEquals(false, PreferenceManager.roaming.getBoolean(Print.SCALING, true));
		// the printer's own dialog follows; with no printer here, it is closed unprinted
		assertTrue(closeDialog(dialog));
	}
}
