/*
 * Drives a main window through its Options-tab editors and Object menu, then checks the selected
 * objects, the pages and the undo history. Each test gets a window from FrameFixture.open(). The
 * helpers run their Swing call through edt and then call settle before the test reads any state.
 * Undo is checked through the window's ActionManager, by its performed-action count or by calling
 * undo() and comparing the state before and after. Menu items that open a modal dialog are clicked
 * with invokeLater, and the dialog is found by polling the open windows.
 */
package com.t4l.wb.editor;

import static com.t4l.wb.FrameFixture.edt;
import static com.t4l.wb.FrameFixture.editor;
import static com.t4l.wb.FrameFixture.objectMenuItem;
import static com.t4l.wb.FrameFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.html.Links;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.FrameFixture;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/** The editors of the Options tab and the Object menu, acting on the selection of a main window. */
public class ObjectEditorsTest {
	/**
	 * The window under test, opened again before each test, so no test sees another's objects.
	 */
	WebBlenderFrame f;
	/**
	 * Counts the performed actions and undoes them; the tests read its count to check that one
	 * edit is one undoable step.
	 */
	ActionManager actions;

	@Before
	public void open() throws Exception {
		f = FrameFixture.open();
		actions = f.getActionManager();
	}

	/**
	 * The cast relies on f.addText() leaving the new text's scroll pane as the leading selection,
	 * and the font and colour editors act on that selection.
	 */
	VisualScrollPane addText() throws Exception {
		edt(new Runnable() {
			public void run() {
				f.addText();
			}
		});
		settle(f);
		return (VisualScrollPane) f.getSelectionModel().getLeadingSelection();
	}

	/**
	 * Each box is 50 by 40 at (x, y), so a box at 10, 10 covers up to 60, 50.
	 */
	VisualBox addBox(double x, double y) throws Exception {
		final VisualBox b = new VisualBox(new Rectangle2D.Double(x, y, 50, 40), true);
		edt(new Runnable() {
			public void run() {
				f.add(b, null, 0);
			}
		});
		settle(f);
		return b;
	}

	void select(final Object o) throws Exception {
		edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSelection(new Object[] { o });
			}
		});
		settle(f);
	}

	/**
	 * The click runs on the event thread and is followed by settle, so the assertions after it see
	 * the result of the action.
	 */
	void click(final javax.swing.AbstractButton b) throws Exception {
		edt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		settle(f);
	}

	@Test(timeout = 60000)
	public void fontOfATextBoxIsOneUndoableChangeAndTheBoxGrows() throws Exception {
		VisualScrollPane pane = addText();
		final VisualTextBox box = (VisualTextBox) pane.getView();
		final WBFontEditor fonts = (WBFontEditor) editor(f, WBFontEditor.class);
		// The count is taken before the click, so the bold button must add exactly one action:
		// before + 1.
		int before = actions.getPerformedActionCount();
		click(fonts.simplePanel.bold);
		assertTrue(box.getFont().isBold());
		assertEquals(before + 1, actions.getPerformedActionCount());
		double h = pane.getBounds(false).getHeight();
		edt(new Runnable() {
			public void run() {
				fonts.simplePanel.slider.setFloatValue(60f);
			}
		});
		settle(f);
		assertEquals(60f, box.getFont().getSize2D(), 0.01);
		// The factor 1.5 checks that the pane resized itself for the larger font, not only that
		// its height changed slightly.
		assertTrue("the text box grows with its text", pane.getBounds(false).getHeight() > h * 1.5);
		// The slider may record any number of actions, so undo runs until the count is back to its
		// starting value instead of a fixed number of times.
		while (actions.getPerformedActionCount() > before) {
			actions.undo();
			settle(f);
		}
		assertFalse(box.getFont().isBold());
		// 24 is the size a new text box starts with here, so reaching it shows that the slider
		// change was undone.
		assertEquals(24f, box.getFont().getSize2D(), 0.01);
	}

	@Test(timeout = 60000)
	public void colourAndBackgroundOfATextBoxAndABox() throws Exception {
		VisualScrollPane pane = addText();
		VisualTextBox text = (VisualTextBox) pane.getView();
		WBLimitedFillableEditor colours = (WBLimitedFillableEditor) editor(f, WBLimitedFillableEditor.class);
		colours.simplePanel.colorWell1.setColor(Color.red);
		settle(f);
		assertEquals(Color.red, text.getFill());
		WBBackgroundFillableEditor background = (WBBackgroundFillableEditor) editor(f, WBBackgroundFillableEditor.class);
		edt(new Runnable() {
			public void run() {
				// The editing panel is updated for the current selection before the background
				// checkbox is clicked.
				f.getEditingPanel().updateMainContents();
			}
		});
		click(background.simplePanel.checkBox);
		assertTrue(text.isBackgroundFillActive());

		// with a scroll bar the box keeps its height and its text scrolls
		WBScrollPaneEditor scroll = (WBScrollPaneEditor) editor(f, WBScrollPaneEditor.class);
		click(scroll.simplePanel.vertical);
		assertTrue(pane.isVerticalScrollBarVisible());
		double h = pane.getBounds(false).getHeight();
		text.setText("one\ntwo\nthree\nfour");
		// With the vertical scroll bar on, four lines of text leave the height unchanged; compare
		// the font test, where the box grows.
		assertEquals(h, pane.getBounds(false).getHeight(), 0.01);
		assertTrue(pane.isVerticalScrollBarCapable());

		VisualBox box = addBox(10, 10);
		select(box);
		colours.simplePanel.colorWell1.setColor(Color.green);
		settle(f);
		assertEquals(Color.green, box.getFill());
	}

	@Test(timeout = 60000)
	public void pageBackgroundAppliesToAllPagesAndAnObjectIsAddedToAllPages() throws Exception {
		edt(new Runnable() {
			public void run() {
				// Adds a second page, so the group has pages 0 and 1 and the apply-to-all editors
				// have a target.
				f.addCanvas(true, false);
			}
		});
		settle(f);
		VisualCanvasGroup group = f.getGroup();
		final VisualCanvas first = group.getCanvas(0);
		select(first);
		WBCanvasFillableEditor page = (WBCanvasFillableEditor) editor(f, WBCanvasFillableEditor.class);
		page.simplePanel.colorWell1.setColor(Color.yellow);
		settle(f);
		assertEquals(Color.yellow, first.getFill());
		WBCanvasApplyToAllEditor toAll = (WBCanvasApplyToAllEditor) editor(f, WBCanvasApplyToAllEditor.class);
		click(toAll.simplePanel.edit1);
		// Page 1 was never selected, so yellow can only reach it through the apply-to-all button.
		assertEquals(Color.yellow, group.getCanvas(1).getFill());

		VisualScrollPane pane = addText();
		assertSame(first, pane.getCanvas());
		WBAddToAllEditor add = (WBAddToAllEditor) editor(f, WBAddToAllEditor.class);
		click(add.simplePanel.edit1);
		// Page 1 started empty, so its single child must be the copy made by add-to-all.
		assertEquals(1, group.getCanvas(1).getChildCount());
		assertTrue(group.getCanvas(1).getChildAt(0) instanceof VisualScrollPane);
	}

	@Test(timeout = 60000)
	public void linksOnAnObjectAndOnText() throws Exception {
		edt(new Runnable() {
			public void run() {
				f.addCanvas(true, false);
			}
		});
		settle(f);
		select(f.getGroup().getCanvas(0));
		VisualCanvas second = f.getGroup().getCanvas(1);
		// The first member that createVisualMember builds from a 40 by 30 image, used as an object
		// that can carry a link.
		final VisualMember image = VisualMember.createVisualMember(new java.awt.image.BufferedImage(40, 30,
				java.awt.image.BufferedImage.TYPE_INT_ARGB), null)[0];
		edt(new Runnable() {
			public void run() {
				f.add(image, null, 0);
			}
		});
		settle(f);
		select(image);
		final WBLinkEditor links = (WBLinkEditor) editor(f, WBLinkEditor.class);
		edt(new Runnable() {
			public void run() {
				// The panel is updated for the selected image first, so its buttons and page list
				// match that image.
				links.updatePanel();
			}
		});
		click(links.nextButton);
		assertEquals(Links.LINK_NEXT, image.getLinkType());
		// A mailto address typed as the link switches the link type from NEXT to MAILTO without
		// any button.
		links.setLink("mailto:someone@example.com");
		settle(f);
		assertEquals(Links.LINK_MAILTO, image.getLinkType());
		click(links.pageButton);
		edt(new Runnable() {
			public void run() {
				// Index 1 in the page list is the second page, so the link must become that page
				// object itself (assertSame), not a copy.
				links.pageList.setSelectedIndex(1);
			}
		});
		settle(f);
		assertEquals(Links.LINK_ANOTHERPAGE, image.getLinkType());
		assertSame(second, image.getLink());

		// a link on text: kept by the dialog until OK, and saved with the site
		VisualScrollPane pane = addText();
		WBTextLinkEditor textLinks = (WBTextLinkEditor) editor(f, WBTextLinkEditor.class);
		textLinks.setLink("http://example.com/", null);
		assertEquals(null, ((VisualTextBox) pane.getView()).getLink());
		textLinks.commitLink();
		settle(f);
		// Saved to a temporary file and parsed back, so both links must survive a write and read
		// of the site.
		File file = File.createTempFile("links", ".wbs");
		new XMLZipWriter(file, new XMLDocumentWrapper(f.getGroup(), file.getName(), file.getPath(), "WebBlender 1.2"))
				.run();
		VisualCanvasGroup loaded = (VisualCanvasGroup) f.parse(file, null, false);
		VisualCanvas page = loaded.getCanvas(0);
		// The text pane was added last, so it is the page's last child; the image with the page
		// link is child 0.
		VisualTextBox text = (VisualTextBox) ((VisualScrollPane) page.getChildAt(page.getChildCount() - 1)).getView();
		assertEquals("http://example.com/", text.getLink());
		assertEquals(Links.LINK_URL, text.getLinkType());
		// After loading, the page link must point to the loaded group's second page, not to the
		// page in the open window.
		assertSame(loaded.getCanvas(1), ((VisualMember) page.getChildAt(0)).getLink());
	}

	@Test(timeout = 60000)
	public void lockedObjectRefusesMovesAndOffersOnlyUnlock() throws Exception {
		VisualBox box = addBox(10, 10);
		select(box);
		Rectangle2D r = box.getBounds(false);
		// The drag starts at the centre of the box so that it grabs the box.
		Point2D in = FrameFixture.p(r.getCenterX(), r.getCenterY());
		JMenuItem lock = objectMenuItem(f, "Lock");
		assertNotNull(lock);
		click(lock);
		assertTrue(box.isLocked());
		WBLockEditor locks = (WBLockEditor) editor(f, WBLockEditor.class);
		edt(new Runnable() {
			public void run() {
				f.getEditingPanel().updateMainContents();
			}
		});
		// While the box is locked, the editing panel must hold the unlock panel itself (checked by
		// its parent).
		JPanel unlock = locks.getUnlockPanel();
		assertSame(f.getEditingPanel(), unlock.getParent());
		FrameFixture.drag(f, in, FrameFixture.p(20, 20));
		// The drag to (20, 20) must leave the locked box's bounds exactly as they were.
		assertEquals(r, box.getBounds(false));
		click((JButton) FrameFixture.button(unlock, "Unlock"));
		assertFalse(box.isLocked());
		FrameFixture.drag(f, in, FrameFixture.p(in.getX() - 100, in.getY()));
		// After unlocking, the same drag 100 to the left moves the box's x by 100, within 1 unit.
		assertEquals(r.getX() - 100, box.getBounds(false).getX(), 1);
	}

	@Test(timeout = 60000)
	public void arrangeAndAlignFromTheObjectMenu() throws Exception {
		VisualBox a = addBox(10, 10);
		VisualBox b = addBox(100, 60);
		VisualCanvas page = f.getCanvas();
		select(a);
		click(objectMenuItem(f, "Bring Forward"));
		// a was placed first at child 0; Bring Forward moves it to child 1, and undo must put it
		// back at 0.
		assertSame(a, page.getChildAt(1));
		actions.undo();
		settle(f);
		assertSame(a, page.getChildAt(0));

		edt(new Runnable() {
			public void run() {
				f.selectAll();
			}
		});
		settle(f);
		javax.swing.JMenu align = (javax.swing.JMenu) objectMenuItem(f, "Align");
		JMenuItem left = (JMenuItem) FrameFixture.button(align.getPopupMenu(), "Left Edges");
		click(left);
		// Left Edges on both boxes (x 10 and 100) must give them the same x.
		assertEquals(a.getBounds(true).getX(), b.getBounds(true).getX(), 0.01);
	}

	@Test(timeout = 60000)
	public void altTextFromTheObjectMenuIsOneUndoableChange() throws Exception {
		final VisualMember box = VisualMember.createVisualMember(new java.awt.image.BufferedImage(40, 30,
				java.awt.image.BufferedImage.TYPE_INT_ARGB), null)[0];
		edt(new Runnable() {
			public void run() {
				f.add(box, null, 0);
			}
		});
		settle(f);
		select(box);
		final JMenuItem item = objectMenuItem(f, "Alt Tag...");
		assertNotNull(item);
		// The dialog is modal, so it is opened through dialogOf and filled in from this thread.
		javax.swing.JDialog dialog = dialogOf(item);
		// The first text field in the dialog is the alt-text field.
		final javax.swing.JTextField field = find(dialog.getContentPane());
		edt(new Runnable() {
			public void run() {
				field.setText("A blank picture");
			}
		});
		click(FrameFixture.button(dialog.getContentPane(), "OK"));
		assertEquals("A blank picture", box.getValue(com.t4l.html.HTMLUtils.KEY_ALTTAG));
		actions.undo();
		settle(f);
		// After one undo the key has no value again, so OK recorded the alt text as a single
		// action.
		assertEquals(null, box.getValue(com.t4l.html.HTMLUtils.KEY_ALTTAG));
	}

	@Test(timeout = 60000)
	public void optimizeForWebReplacesTheSelectionWithOnePicture() throws Exception {
		addText();
		addBox(200, 150);
		final VisualCanvas page = f.getCanvas();
		int before = page.getChildCount();
		edt(new Runnable() {
			public void run() {
				f.selectAll();
			}
		});
		settle(f);
		final JMenuItem item = objectMenuItem(f, "Optimize For Web...");
		assertNotNull(item);
		javax.swing.JDialog dialog = dialogOf(item);
		click(FrameFixture.button(dialog.getContentPane(), "OK"));
		// selectAll takes the text and the box, which become one picture, so the child count falls
		// by one: for example 2 children become 1.
		assertEquals(before - 1, page.getChildCount());
		assertTrue(page.getChildAt(page.getChildCount() - 1) instanceof com.t4l.visual.VisualImage);
		actions.undo();
		settle(f);
		assertEquals(before, page.getChildCount());
	}

	@Test(timeout = 60000)
	public void exportObjectWritesASnippet() throws Exception {
		select(addText());
		final JMenuItem item = objectMenuItem(f, "Export Object");
		// The file chooser blocks the click, so the item is clicked later on the event thread
		// while this thread looks for the chooser.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		javax.swing.JFileChooser chooser = null;
		// No limit of its own: if no chooser appears, the test's 60-second timeout ends the loop.
		while (chooser == null) {
			Thread.sleep(50);
			java.awt.Window[] w = java.awt.Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j].isShowing() && w[j] instanceof javax.swing.JDialog) {
					java.awt.Container pane = ((javax.swing.JDialog) w[j]).getContentPane();
					// A dialog counts only if the first component of its content pane is a
					// JFileChooser.
					if (pane.getComponentCount() > 0 && pane.getComponent(0) instanceof javax.swing.JFileChooser)
						chooser = (javax.swing.JFileChooser) pane.getComponent(0);
				}
		}
		final javax.swing.JFileChooser fc = chooser;
		// A fresh temporary directory, so a non-empty all.snippet can only have been written by
		// this export.
		final File typed = new File(java.nio.file.Files.createTempDirectory("export").toFile(), "all.snippet");
		edt(new Runnable() {
			public void run() {
				fc.setSelectedFile(typed);
				fc.approveSelection();
			}
		});
		settle(f);
		assertTrue("written under the name typed", typed.length() > 0);
	}

	@Test(timeout = 60000)
	public void widthOfThePageResizesIt() throws Exception {
		// The editor's panel methods are overridden to do nothing, so only its resizing logic
		// runs.
		final com.t4l.editor.CanvasDimensionsEditor size = new com.t4l.editor.CanvasDimensionsEditor(f) {
			public JPanel getPanel() {
				return null;
			}

			public void updatePanel() {
			}
		};
		final VisualCanvas page = f.getCanvas();
		// The height the page should get if its aspect ratio is kept: a page 800 wide and 600 high
		// would give 600 × 640 / 800 = 480.
		double height = page.getHeight() * 640.0 / page.getWidth();
		select(page);
		edt(new Runnable() {
			public void run() {
				size.setWidth(640, 0, true, false, null);
			}
		});
		settle(f);
		assertEquals(640, page.getWidth());
		assertEquals(height, page.getHeight(), 1);
	}

	/** Clicks the item, whose modal dialog blocks, and waits for that dialog to show. */
	static javax.swing.JDialog dialogOf(final JMenuItem item) throws Exception {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		// Polls every 50 ms for up to 600 rounds, about 30 seconds. It returns the first showing
		// JDialog of any kind, or null if none appears.
		for (int i = 0; i < 600; i++) {
			Thread.sleep(50);
			java.awt.Window[] w = java.awt.Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j].isShowing() && w[j] instanceof javax.swing.JDialog)
					return (javax.swing.JDialog) w[j];
		}
		return null;
	}

	/**
	 * Searches depth first in component order and returns the first JTextField found, or null if
	 * there is none.
	 */
	static javax.swing.JTextField find(java.awt.Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component k = c.getComponent(i);
			if (k instanceof javax.swing.JTextField)
				return (javax.swing.JTextField) k;
			if (k instanceof java.awt.Container && find((java.awt.Container) k) != null)
				return find((java.awt.Container) k);
		}
		return null;
	}
}
