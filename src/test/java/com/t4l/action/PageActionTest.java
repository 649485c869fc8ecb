/*
 * Page operations are run on a VisualCanvasGroup of small named pages, and order concatenates the
 * page names so that a reorder can be compared as a string such as "cabd". Edits go through a
 * TestEditor's ActionManager. Reorder methods are called directly on the group, once with a null
 * tree model and once with a DefaultTreeModel rooted at the group, and both must give the same
 * result.
 */
package com.t4l.action;

import static com.t4l.action.TestEditor.perform;
import static com.t4l.action.TestEditor.redo;
import static com.t4l.action.TestEditor.undo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/** Pages added and removed as the page strip does it, and locked pages. */
public class PageActionTest {
	private static VisualCanvas page(String name) {
		VisualCanvas c = new VisualCanvas(Color.white, 40, 30);
		c.setName(name);
		return c;
	}

	private static VisualCanvasGroup pages(String names) {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		for (int i = 0; i < names.length(); i++)
			group.insert(page(names.substring(i, i + 1)), i);
		return group;
	}

	private static String order(VisualCanvasGroup group) {
		String s = "";
		for (int i = 0; i < group.getCanvasCount(); i++)
			s += group.getCanvas(i).getName();
		return s;
	}

	@Test
	public void removingAllPagesAndAddingANewOneIsUndoneAsOneStep() throws Exception {
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas first = page("first");
		group.insert(first, 0);

		Action r = new RemoveAction(editor, new Object[] { first });
		// The new page goes to index 0 of the group that the removal has just emptied.
		AddAction a = new AddAction(editor, group, page("fresh"), 0, false, AddAction.TYPE_NORMAL);
		final int[] hooks = { 0 };
		// The hook counts the runs of the add step across perform, undo and redo.
		a.addActionHook(new Runnable() {
			public void run() {
				hooks[0]++;
			}
		});
		// Wrapped in one CombinedAction, the removal and the add are a single performed action, so
		// one undo reverses both.
		perform(am, new CombinedAction(r, a));
		assertEquals(1, group.getCanvasCount());
		assertEquals("fresh", group.getCanvas(0).getName());
		assertEquals(1, am.getPerformedActionCount());

		undo(am);
		assertEquals(1, group.getCanvasCount());
		assertEquals("first", group.getCanvas(0).getName());
		redo(am);
		assertEquals("fresh", group.getCanvas(0).getName());
		// Three hook runs are expected: one for perform, one for undo and one for redo.
		assertEquals(3, hooks[0]);
	}

	@Test
	public void aLockedPageRefusesAnEdit() throws Exception {
		TestEditor editor = new TestEditor();
		VisualCanvas locked = page("kept");
		locked.setLocked(true);
		try {
			new SetNameAction(editor, new Object[] { locked }, "changed");
			fail("a locked page took an edit");
		} catch (LockedException e) {
			assertEquals("kept", locked.getName());
		}
		// removal leaves locked pages out
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas free = page("free");
		group.insert(locked, 0);
		group.insert(free, 1);
		RemoveAction remove = new RemoveAction(editor, new Object[] { locked, free }, false);
		// Of the two pages passed to the removal, only the unlocked page is among the changed
		// objects.
		assertEquals(1, remove.getChangedObjects().length);
		assertSame(free, remove.getChangedObjects()[0]);
	}

	@Test
	public void aRefusedReorderWithATreeModelLeavesLaterChangesHeard() {
		VisualCanvasGroup group = pages("ab");
		DefaultTreeModel model = new DefaultTreeModel(group);
		final int[] heard = { 0 };
		// Only intervalAdded events are counted.
		group.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				heard[0]++;
			}

			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
			}
		});
		// This page was never inserted, so every reorder that is given it is expected to throw.
		Object[] stranger = { page("x") };
		// Type 0 gives moveUp an empty array; types 1 to 4 give the other reorders the page that
		// is not in the group.
		for (int type = 0; type < 5; type++) {
			try {
				if (type == 0)
					group.moveUp(new Object[0], model);
				else if (type == 1)
					group.moveDown(stranger, model);
				else if (type == 2)
					group.toFront(stranger, model);
				else if (type == 3)
					group.toBack(stranger, model);
				else
					group.toIndex(stranger, 0, model);
				fail("a page from nowhere was moved");
			} catch (RuntimeException e) {
			}
			// After each refused reorder, an insert must still reach the listener, so the count
			// after type t is t + 1.
			group.insert(page("n"), 0);
			assertEquals(type + 1, heard[0]);
		}
	}

	/** Bring Forward and Send Backward move pages alike with and without a tree model. */
	@Test
	public void bringForwardMovesEachPageOneSlotWithATreeModelToo() {
		for (int m = 0; m < 2; m++) {
			VisualCanvasGroup group = pages("abcd");
			// The first round has no tree model and the second has one rooted at the group.
			DefaultTreeModel model = m == 0 ? null : new DefaultTreeModel(group);
			// Each selected page moves one slot forward: from abcd, b passes c giving acbd, then a
			// passes c giving cabd; the true result means something moved.
			assertTrue(group.moveUp(new Object[] { group.getCanvas(0), group.getCanvas(1) }, model));
			assertEquals("cabd", order(group));
		}
	}

	@Test
	public void sendBackwardLeavesTheFirstPagesInOrderWithATreeModelToo() {
		for (int m = 0; m < 2; m++) {
			VisualCanvasGroup group = pages("abc");
			DefaultTreeModel model = m == 0 ? null : new DefaultTreeModel(group);
			// The selected pages are already the first two, so nothing moves, the order stays
			// "abc" and the result is false.
			assertFalse(group.moveDown(new Object[] { group.getCanvas(0), group.getCanvas(1) }, model));
			assertEquals("abc", order(group));
		}
	}

	/** As the page strip drops dragged pages. */
	@Test
	public void pagesDroppedBeforeThemselvesKeepTheirOrderWithATreeModelToo() {
		for (int m = 0; m < 2; m++) {
			VisualCanvasGroup group = pages("abcde");
			DefaultTreeModel model = m == 0 ? null : new DefaultTreeModel(group);
			// d and e go to index 0 and keep their relative order, so abcde becomes deabc.
			assertTrue(group.toIndex(new Object[] { group.getCanvas(3), group.getCanvas(4) }, 0, model));
			assertEquals("deabc", order(group));
		}
	}
}
