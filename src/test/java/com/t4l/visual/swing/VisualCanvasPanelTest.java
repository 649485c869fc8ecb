/*
 * Tests the canvas panel by driving it with synthetic mouse and key events on a 200x100 canvas
 * that holds two 40x40 shapes, under a stub editor whose ActionManager records the edits. Each
 * test calls panel() first, because panel() adds the members to the canvas and creates the panel
 * that mouse() and key() send events to. Canvas coordinates go through transformToScreen before
 * dispatch, so the assertions can be written in canvas units. After each gesture the test waits on
 * the ActionManager, checks bounds, selection or text, and then undoes to check that the original
 * state comes back.
 */
package com.t4l.visual.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.ThumbnailActionListener;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.junit.Test;

public class VisualCanvasPanelTest {
	/** ActionManager loads it by name; named here so that it is compiled with the test. */
	static final Class THUMBNAILS = ThumbnailActionListener.class;

	VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
	/**
	 * Occupies (10,10) to (50,50), so a press at (30,30) lands on this shape only.
	 */
	VisualShape a = new VisualShape(new Rectangle2D.Double(10, 10, 40, 40));
	/**
	 * Occupies (120,40) to (160,80), away from a, so a marquee can enclose it without touching a.
	 */
	VisualShape b = new VisualShape(new Rectangle2D.Double(120, 40, 40, 40));
	ActionManager actions = new ActionManager();
	/**
	 * The stub overrides only naming, dirty state and saving; the tests read the selection model
	 * and route edits through the shared ActionManager.
	 */
	SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(),
			actions, null, null) {
		public String getName() {
			return "test";
		}

		public boolean setName(String name) {
			return false;
		}

		public boolean isDirty() {
			return false;
		}

		public boolean save() {
			return false;
		}
	};
	VisualCanvasPanel panel;

	/**
	 * Adds a and b to the canvas before building the panel, so text boxes added earlier in a test
	 * come first among the members.
	 */
	VisualCanvasPanel panel() {
		canvas.add(a);
		canvas.add(b);
		panel = new VisualCanvasPanel(editor, canvas);
		// The panel is sized and laid out before any events are sent, so the content panel has a
		// size when transformToScreen maps points onto it.
		panel.setSize(420, 220);
		panel.doLayout();
		return panel;
	}

	/**
	 * Converts a canvas point to content-panel pixels, rounding to the nearest integer, and
	 * dispatches the event straight to that panel, always as BUTTON1 with a click count of 1.
	 */
	void mouse(int id, double x, double y, int modifiers) {
		JPanel c = panel.getContentPanel();
		Point2D p = panel.transformToScreen(new Point2D.Double(x, y));
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers,
				(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false,
				MouseEvent.BUTTON1));
	}

	/**
	 * Press, one drag step at the midpoint, a drag step at the end, then release with no buttons
	 * down; drag(30, 30, 60, 40), for example, passes through (45, 35). The closing wait lets the
	 * edit that the gesture starts finish before anything is asserted.
	 */
	void drag(double x0, double y0, double x1, double y1) {
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2,
				InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 0);
		actions.waitForActionsToFinish();
	}

	@Test
	public void draggingMovesTheMemberOutdatesTheThumbnailAndUndoPutsItBack() {
		panel();
		// Makes and flushes a thumbnail so that one exists before the drag, which is expected to
		// mark it out of date.
		canvas.getThumbnail(null, null, false).flush();
		assertTrue(canvas.hasThumbnail());
		// The press at (30,30) hits a, and the move of (+30,+10) should put its corner at (40,20);
		// the 1.5 tolerance absorbs rounding to screen pixels in both directions.
		drag(30, 30, 60, 40);
		assertFalse(canvas.hasThumbnail());
		assertArrayEquals(new Object[] { a }, editor.getSelectionModel().getSelection());
		Rectangle2D r = a.getBounds();
		assertEquals(40, r.getX(), 1.5);
		assertEquals(20, r.getY(), 1.5);
		// Undo restores the exact original rectangle, not an approximation.
		actions.undo();
		actions.waitForActionsToFinish();
		assertEquals(new Rectangle2D.Double(10, 10, 40, 40), a.getBounds());
	}

	@Test
	public void aLockedMemberStaysAndAMarqueeSelectsWhatItTouches() {
		panel();
		a.setLocked(true);
		// A drag from inside the locked shape must leave its bounds unchanged.
		drag(30, 30, 80, 60);
		assertEquals(new Rectangle2D.Double(10, 10, 40, 40), a.getBounds());
		// (100,5) lies outside both shapes, so the press starts a marquee; the box reaching
		// (190,95) encloses b at (120..160, 40..80) and excludes a, which ends at x=50.
		drag(100, 5, 190, 95);
		assertArrayEquals(new Object[] { b }, editor.getSelectionModel().getSelection());
		// After the marquee is released, the panel is back in NO_MODE.
		assertEquals(VisualCanvasPanel.NO_MODE, panel.getMode());
	}

	@Test
	public void scalingPagesOfTwoSizesUndoesEachPageToItsOwnContents() throws Exception {
		panel();
		// Registers the panel in the editor under this key before the resize action is performed.
		editor.set("VisualCanvasPanel key", panel);
		// A second page twice as wide as the first, so one target size scales the two pages by
		// different factors.
		VisualCanvas wide = new VisualCanvas(Color.white, 400, 100);
		VisualShape c = new VisualShape(new Rectangle2D.Double(100, 10, 40, 40));
		wide.add(c);
		VisualCanvasGroup site = new VisualCanvasGroup(false);
		site.add(canvas);
		site.add(wide);
		// Both pages are resized to 400x200: the 200x100 page doubles, so a grows from 40 to 80
		// wide, while the 400x100 page keeps its width.
		actions.perform(new ResizeCanvasAction(editor, new VisualCanvas[] { canvas, wide },
				new MeasuredDimension2D(400, 200, 0), true, null));
		actions.waitForActionsToFinish();
		assertEquals(80, a.getBounds().getWidth(), 0.01);
		actions.undo();
		actions.waitForActionsToFinish();
		assertEquals(new Rectangle2D.Double(10, 10, 40, 40), a.getBounds());
		// A single undo must restore each page's member from that page's own prior state.
		assertEquals(new Rectangle2D.Double(100, 10, 40, 40), c.getBounds());
	}

	void key(int id, int code, char ch) {
		// straight to the listener: a dispatched key event would go to the focus owner
		JPanel c = panel.getContentPanel();
		KeyEvent e = new KeyEvent(c, id, System.currentTimeMillis(), 0, code, ch);
		// KEY_TYPED goes to keyTyped and anything else to keyPressed; no KEY_RELEASED is ever
		// sent.
		if (id == KeyEvent.KEY_TYPED)
			c.getKeyListeners()[0].keyTyped(e);
		else
			c.getKeyListeners()[0].keyPressed(e);
	}

	@Test
	public void typingInATextBoxIsOneEditThatUndoes() {
		VisualTextBox t = new VisualTextBox("Hi", false);
		t.setBounds(new Rectangle2D.Double(60, 60, 100, 10));
		// Added before panel(), so the text box is the canvas's first member, ahead of a and b.
		canvas.add(t);
		panel();
		// Press and release inside the box at (70,65), which lies within (60..160, 60..70),
		// followed by a click event with a count of 2, which is the double click the test expects
		// to start editing.
		mouse(MouseEvent.MOUSE_PRESSED, 70, 65, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 70, 65, 0);
		JPanel c = panel.getContentPanel();
		Point2D p = panel.transformToScreen(new Point2D.Double(70, 65));
		// This conversion truncates rather than rounds, so the point can differ by a pixel from
		// the press, which still falls inside the box.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				(int) p.getX(), (int) p.getY(), 2, false, MouseEvent.BUTTON1));
		assertTrue(t.isEditing());
		// Trace from "Hi" with the caret at the end: typing '!' gives "Hi!", Left puts the caret
		// before '!', and Backspace removes 'i', giving "H!".
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '!');
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED);
		assertEquals("H!", t.getText());
		// Escape ends editing, and the wait lets the resulting edit be recorded before undo is
		// called.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		actions.waitForActionsToFinish();
		assertFalse(t.isEditing());
		// One undo brings back "Hi", so the whole typing session counts as a single edit.
		actions.undo();
		actions.waitForActionsToFinish();
		assertEquals("Hi", t.getText());
	}
}
