/*
 * Tests editing the objects on a page inside a real main window, with a new window opened before
 * each test. Toolbar buttons are found by their text and clicked on the event thread. Mouse
 * gestures go through FrameFixture in page coordinates, and keys are dispatched to the preview's
 * content panel. After each step, settle waits for pending actions and the event queue, and only
 * then are the current canvas's members checked. Several tests also step back through undo to
 * check that each edit comes back out in order.
 */
package com.t4l.wb;

import static com.t4l.wb.FrameFixture.click;
import static com.t4l.wb.FrameFixture.drag;
import static com.t4l.wb.FrameFixture.edt;
import static com.t4l.wb.FrameFixture.p;
import static com.t4l.wb.FrameFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.html.Links;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.junit.Before;
import org.junit.Test;

/** The objects on a page, made and handled with the mouse and keys on the canvas of a main window. */
public class WebBlenderPreviewTest {
	WebBlenderFrame f;
	WebBlenderPreview preview;

	@Before
	public void open() throws Exception {
		f = FrameFixture.open();
		preview = (WebBlenderPreview) f.getPreview();
	}

	/**
	 * The members of the page currently shown; tests index into them in the order they were added.
	 */
	VisualMember[] members() {
		return f.getCanvas().getChildArray();
	}

	/**
	 * Centre of the member's bounds, used as the point where a press lands on the member.
	 */
	Point2D centre(VisualMember m) {
		Rectangle2D r = m.getBounds(true);
		return p(r.getCenterX(), r.getCenterY());
	}

	/**
	 * Takes the first button under the content pane with this text; if none exists, b is null and
	 * the click throws on the event thread.
	 */
	void toolbar(String text) throws Exception {
		final javax.swing.AbstractButton b = FrameFixture.button(f.getContentPane(), text);
		edt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		settle(f);
	}

	/**
	 * Writes a 60x40 blank PNG under this name in the system temp folder, replacing any earlier
	 * file of that name.
	 */
	File picture(String name) throws Exception {
		File file = new File(File.createTempFile("pic", "").getParentFile(), name);
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Each coordinate may be off by up to 1 unit, to allow for rounding to pixels.
	 */
	static void assertBounds(double x, double y, double w, double h, Rectangle2D r) {
		assertEquals(x, r.getX(), 1);
		assertEquals(y, r.getY(), 1);
		assertEquals(w, r.getWidth(), 1);
		assertEquals(h, r.getHeight(), 1);
	}

	@Test(timeout = 60000)
	public void addATextBoxAndTypeInIt() throws Exception {
		toolbar("Text");
		VisualScrollPane pane = (VisualScrollPane) members()[0];
		// A double click on the new text box starts editing, so the characters below go into it.
		click(f, centre(pane), 2);
		final JComponent c = (JComponent) preview.getContentPanel();
		final String typed = "Hello there";
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < typed.length(); i++)
					c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
							KeyEvent.VK_UNDEFINED, typed.charAt(i)));
			}
		});
		settle(f);
		assertEquals(typed, ((VisualTextBox) pane.getView()).getText());
	}

	@Test(timeout = 60000)
	public void drawABoxMoveResizeAndRotateIt() throws Exception {
		toolbar("Box");
		assertEquals(VisualCanvasPanel.SHAPE_MODE, preview.getMode());
		// In shape mode, a drag from (100,100) to (300,250) draws a 200x150 box.
		drag(f, p(100, 100), p(300, 250));
		VisualBox box = (VisualBox) members()[0];
		assertBounds(100, 100, 200, 150, box.getBounds(true));

		// Pressing at the box's centre moves it: the (+50,+20) drag takes x from 100 to 150.
		drag(f, p(200, 175), p(250, 195));
		assertEquals(150, box.getBounds(true).getX(), 1);
		f.getActionManager().undo();
		settle(f);
		assertEquals(100, box.getBounds(true).getX(), 1);

		// Pressing on the bottom-right corner resizes the box: dragging it 100 further right makes
		// it 300 wide.
		drag(f, p(300, 250), p(400, 300));
		assertEquals(300, box.getBounds(true).getWidth(), 2);

		Rectangle2D r = box.getBounds(true);
		Point2D top = preview.transformToScreen(p(r.getCenterX(), r.getY()));
		// A point 20 screen pixels above the top centre, converted back to page coordinates, where
		// the test presses to start a rotation.
		Point2D handle = preview.transformToAbstract(p(top.getX(), top.getY() - 20));
		drag(f, handle, p(r.getMaxX() + 100, r.getCenterY()));
		// For a rotation by angle t, the y shear is sin t, so a value above 0.5 in magnitude means
		// more than 30 degrees.
		assertTrue("rotated", Math.abs(box.getTransform().getShearY()) > 0.5);
	}

	@Test(timeout = 60000)
	public void insertAnImageFromAFileAndFromTheLibrary() throws Exception {
		final File file = picture("flower.png");
		edt(new Runnable() {
			public void run() {
				// Inserts the file directly through addClipart rather than through a dialog.
				f.addClipart(file, null);
			}
		});
		settle(f);
		assertTrue(members()[0] instanceof VisualImage);

		final File star = picture("star.png");
		edt(new Runnable() {
			public void run() {
				f.libraryPanel.fileSelected("star", star, null);
			}
		});
		while (members().length < 2) // the library loads the file on a thread of its own
			Thread.sleep(50);
		settle(f);
		// The library names the new member after the label passed in, not after the file.
		assertEquals("star", members()[1].getName());
	}

	@Test(timeout = 60000)
	public void cutCopyPasteDuplicateDeleteAndSelectAll() throws Exception {
		toolbar("Text");
		edt(new Runnable() {
			public void run() {
				// The new text box is the selection, so copy then paste makes a second member.
				f.copy();
				f.paste();
			}
		});
		settle(f);
		assertEquals(2, members().length);
		edt(new Runnable() {
			public void run() {
				f.duplicateSelection();
			}
		});
		settle(f);
		assertEquals(3, members().length);
		edt(new Runnable() {
			public void run() {
				f.cut();
			}
		});
		settle(f);
		assertEquals(2, members().length);
		edt(new Runnable() {
			public void run() {
				// selectAll runs synchronously inside edt, so the selection can be checked without
				// settle.
				f.selectAll();
			}
		});
		assertEquals(2, f.getSelectionModel().getSelectionSize());
		final JComponent c = (JComponent) preview.getContentPanel();
		edt(new Runnable() {
			public void run() {
				// The Delete key on the canvas removes both selected members.
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		settle(f);
		assertEquals(0, members().length);
	}

	@Test(timeout = 60000)
	public void aPageDroppedOnAPageIsALinkThatPlaybackFollows() throws Exception {
		edt(new Runnable() {
			public void run() {
				// Adds a second page, so there is another page to link to.
				f.addCanvas(true, false);
			}
		});
		settle(f);
		final VisualCanvas first = f.getGroup().getCanvas(0), second = f.getGroup().getCanvas(1);
		edt(new Runnable() {
			public void run() {
				preview.setCanvas(first);
			}
		});
		final Point2D at = preview.transformToScreen(p(200, 200));
		edt(new Runnable() {
			public void run() {
				try {
					// Drops the second page object at the screen point of page position (200,200).
					preview.drop(new Object[] { second }, new java.awt.Point((int) at.getX(), (int) at.getY()));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		settle(f);
		VisualMember thumbnail = members()[0];
		assertEquals(Links.LINK_ANOTHERPAGE, thumbnail.getLinkType());
		assertSame(second, thumbnail.getLink());

		toolbar("Playback");
		assertEquals(VisualCanvasPanel.PLAYBACK_MODE, preview.getMode());
		// In playback, clicking the linked member switches the window to the linked page.
		click(f, centre(thumbnail), 1);
		assertSame(second, f.getCanvas());
		toolbar("Edit");
		assertNotNull(f.getCanvas());
	}

	@Test(timeout = 60000)
	public void playbackEnteredTwiceRunsEachAnimationOnce() throws Exception {
		File gif = new File(File.createTempFile("anim", "").getParentFile(), "spin.gif");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
		// A 30x20 GIF animation added straight to the page on the event thread.
		final VisualAnimation a = new VisualAnimation(f.getRepaintable(), gif, null);
		edt(new Runnable() {
			public void run() {
				f.getCanvas().add(a);
			}
		});
		toolbar("Playback");
		toolbar("Edit");
		toolbar("Playback");
		// Entering playback a second time must not register the animation again.
		assertEquals(1, preview.animations.size());
		toolbar("Edit");
	}

	/**
	 * The text view's top-left corner must match its scroll pane's to within 1 unit.
	 */
	static void assertTextInItsFrame(VisualScrollPane pane) {
		Rectangle2D frame = pane.getBounds(false), text = pane.getView().getBounds(false);
		assertEquals(frame.getX(), text.getX(), 1);
		assertEquals(frame.getY(), text.getY(), 1);
	}

	@Test(timeout = 60000)
	public void aDraggedTextBoxAndItsUndoKeepTheTextInItsFrame() throws Exception {
		toolbar("Text");
		VisualScrollPane pane = (VisualScrollPane) members()[0];
		Point2D c = centre(pane);
		double x = pane.getBounds(false).getX();
		// A drag from the centre moves the frame 100 to the right, and the text must move with it.
		drag(f, c, p(c.getX() + 100, c.getY() + 60));
		assertEquals(x + 100, pane.getBounds(false).getX(), 1);
		assertTextInItsFrame(pane);
		f.getActionManager().undo();
		settle(f);
		// Undo puts the frame back at its old x, with the text still aligned.
		assertEquals(x, pane.getBounds(false).getX(), 1);
		assertTextInItsFrame(pane);
	}

	@Test(timeout = 60000)
	public void aBoxAddedMovedDeletedAndUndoneThriceIsGone() throws Exception {
		toolbar("Box");
		drag(f, p(100, 100), p(300, 250));
		// A move of (+50,0) from the box's centre takes x from 100 to 150 before the box is
		// deleted.
		drag(f, p(200, 175), p(250, 175));
		edt(new Runnable() {
			public void run() {
				f.deleteSelection(false);
			}
		});
		settle(f);
		assertEquals(0, members().length);
		f.getActionManager().undo();
		settle(f);
		// The first undo brings the deleted box back where it was deleted, at x=150.
		assertEquals(150, members()[0].getBounds(true).getX(), 1);
		// the delete put back a copy of the box: the move and the add undo on it
		f.getActionManager().undo();
		settle(f);
		assertEquals(100, members()[0].getBounds(true).getX(), 1);
		f.getActionManager().undo();
		settle(f);
		// The third undo removes the box that the first drag added.
		assertEquals(0, members().length);
	}

	@Test(timeout = 60000)
	public void aPageDraggedFromTheStripOntoThePageIsALinkedPicture() throws Exception {
		edt(new Runnable() {
			public void run() {
				f.addCanvas(true, false);
			}
		});
		settle(f);
		final VisualCanvas first = f.getGroup().getCanvas(0), second = f.getGroup().getCanvas(1);
		final Clipboard dragged = new Clipboard("drag");
		edt(new Runnable() {
			public void run() {
				f.strip.list.setSelectedValue(second, false);
				// Exports the selected page from the page strip to a private clipboard, as a drag
				// from that list would.
				f.strip.list.getTransferHandler().exportToClipboard(f.strip.list, dragged, TransferHandler.COPY);
				preview.setCanvas(first);
			}
		});
		Point2D at = preview.transformToScreen(p(200, 200));
		// A drop event at page point (200,200) whose transferable is the exported content instead
		// of a real drag.
		final DropTargetDropEvent drop = new DropTargetDropEvent(preview.getContentPanel().getDropTarget()
				.getDropTargetContext(), new Point((int) at.getX(), (int) at.getY()), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return dragged.getContents(null);
			}
		};
		edt(new Runnable() {
			public void run() {
				preview.drop(drop);
			}
		});
		settle(f);
		VisualMember picture = members()[0];
		assertEquals(Links.LINK_ANOTHERPAGE, picture.getLinkType());
		assertSame(second, picture.getLink());
		// The dropped page becomes a linked picture 150 wide.
		assertEquals(150, picture.getBounds(true).getWidth(), 1);
	}

	@Test(timeout = 60000)
	public void fullScreenShowsThePageAndEscapeBringsItBack() throws Exception {
		toolbar("Full Screen");
		assertTrue(preview.isFullscreen());
		// In full screen, the preview is shown in a window other than the main frame.
		assertTrue(preview.isShowing() && javax.swing.SwingUtilities.getWindowAncestor(preview) != f);
		// The Escape key is posted to the system event queue, so it is delivered through normal
		// dispatch rather than to one listener.
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(preview.getContentPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		settle(f);
		// After Escape, the preview is back inside the main frame and no longer full screen.
		assertTrue(!preview.isFullscreen() && javax.swing.SwingUtilities.getWindowAncestor(preview) == f);
	}
}
