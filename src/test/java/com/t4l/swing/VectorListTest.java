/*
 * Tests VectorList, a list view over a WatchableVector, by driving it directly: key presses
 * delivered to its key listeners, drops at a row, and calls on its transfer handler. Each test
 * builds a vector from the letters of a string and reads it back as a string, so every edit shows
 * up as a change in the letters.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.util.WatchableVector;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import org.junit.Test;

public class VectorListTest {
	static WatchableVector vector(String s) {
		// Splitting on the empty string gives one element per letter, which the first test depends
		// on by expecting five rows for abcde.
		return new WatchableVector(Arrays.asList(s.split("")));
	}

	/**
	 * Joins the elements in order with no separator, so text(vector(s)) gives back s.
	 */
	static String text(WatchableVector v) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append(v.get(i));
		return sb.toString();
	}

	/** Delivers a key press to the list's key listeners, as when the list has the focus. */
	static void press(VectorList list, int key) {
		KeyEvent e = new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
				KeyEvent.CHAR_UNDEFINED);
		KeyListener[] l = list.getKeyListeners();
		// Stops at the first listener that consumes the event, so a key is handled once.
		for (int i = 0; i < l.length && !e.isConsumed(); i++)
			l[i].keyPressed(e);
	}

	@Test
	public void deleteKeyRemovesTheSelectedItems() {
		WatchableVector v = vector("abcde");
		VectorList list = new VectorList(v);
		// Removing rows 1 and 3 from abcde takes out b and d, leaving ace and a model of three
		// rows.
		list.setSelectedIndices(new int[] { 1, 3 });
		press(list, KeyEvent.VK_DELETE);
		assertEquals("ace", text(v));
		assertEquals(3, list.getModel().getSize());

		list.setSelectedIndex(0);
		// Backspace deletes the selection the same way Delete does.
		press(list, KeyEvent.VK_BACK_SPACE);
		assertEquals("ce", text(v));

		// With deleting turned off, the same key leaves the vector unchanged.
		list.setDeletable(false);
		list.setSelectedIndex(0);
		press(list, KeyEvent.VK_DELETE);
		assertEquals("ce", text(v));
	}

	@Test
	public void dropMovesTheDraggedItemsBeforeTheRow() {
		WatchableVector v = vector("abcde");
		VectorList list = new VectorList(v);
		// rows are counted before the dragged items are taken out
		list.drop(new Object[] { "a", "c" }, 4);
		// Row 4 is the row of e in abcde; once a and c are taken out, b d e remain, and they are
		// put in before e, giving bdace.
		assertEquals("bdace", text(v));
		list.drop(new Object[] { "e" }, 0);
		assertEquals("ebdac", text(v));
		// Row 5 is past the last row, so b goes to the end.
		list.drop(new Object[] { "b" }, 5);
		assertEquals("edacb", text(v));
	}

	@Test
	public void invertedListShowsAndMovesInReverse() {
		WatchableVector v = vector("abc");
		// The true argument shows the vector in reverse, so row 0 holds the last element and a
		// sits on row 2.
		VectorList list = new VectorList(v, true);
		assertEquals("c", list.getModel().getElementAt(0));
		assertEquals(2, list.indexOf("a"));
		// Dropping at shown row 0 puts a at the top of the view, which is the end of the stored
		// vector.
		list.drop(new Object[] { "a" }, 0);
		// shown as a c b
		assertEquals("bca", text(v));
		list.setSelectedIndex(0); // "a"
		// Shown row 0 is now a, so deleting it removes the vector's last element.
		press(list, KeyEvent.VK_DELETE);
		assertEquals("bc", text(v));
	}

	@Test
	public void dragStateLastsFromExportToExportDone() {
		WatchableVector v = vector("abc");
		VectorList list = new VectorList(v);
		list.setSelectedIndices(new int[] { 0, 2 });
		// The list installs its own reorder handler, which the test calls without a real drag
		// gesture.
		VectorList.ReorderTransferHandler h = (VectorList.ReorderTransferHandler) list.getTransferHandler();
		assertFalse(list.isDraggingNow());
		// An export followed by its export-done call leaves no drag in progress.
		h.exportDone(list, h.createTransferable(list), javax.swing.TransferHandler.MOVE);
		assertFalse(list.isDraggingNow());
		// An export on its own starts a drag that holds the selected items in list order.
		h.createTransferable(list);
		assertTrue(list.isDraggingNow());
		assertEquals(Arrays.asList(new Object[] { "a", "c" }), Arrays.asList(list.getDraggingObjects()));
		assertEquals("abc", text(v)); // a move only happens on a drop
	}
}
