/*
 * ActionManager is driven through a TestEditor, with SetNameAction on TestNode objects, so each
 * edit's effect shows in a node's name. perform, undo and redo come from TestEditor's static
 * helpers, except in one test that calls am.perform directly and then waits with
 * waitForActionsToFinish. undoLimit is static and shared, so each test instance records the value
 * and the After method restores it.
 */
package com.t4l.action;

import static com.t4l.action.TestEditor.perform;
import static com.t4l.action.TestEditor.redo;
import static com.t4l.action.TestEditor.undo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.visual.action.SetNameAction;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ActionManagerTest {
	/**
	 * JUnit makes a new instance for each test, so this holds the value from before that test
	 * changed it.
	 */
	long limit = ActionManager.undoLimit;

	@After
	public void restoreLimit() {
		ActionManager.undoLimit = limit;
	}

	@Test
	public void undoAndRedoRestoreTheStateEachTime() throws Exception {
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		TestNode node = new TestNode("before");
		perform(am, new SetNameAction(editor, new Object[] { node }, "after"));
		assertEquals("after", node.getName());
		assertTrue(am.isDirty());
		// Two rounds show that an edit which has been redone can be undone again.
		for (int i = 0; i < 2; i++) {
			undo(am);
			assertEquals("before", node.getName());
			redo(am);
			assertEquals("after", node.getName());
		}
		assertEquals(1, am.getPerformedActionCount());
		assertEquals(0, am.getUndoneActionCount());
	}

	@Test
	public void undoLimitDropsTheOldestEdits() throws Exception {
		// With a limit of 3, five edits keep only edits 3 to 5; three undos take the name from "5"
		// to "2", and a fourth undo returns false.
		ActionManager.undoLimit = 3;
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		TestNode node = new TestNode("0");
		for (int i = 1; i <= 5; i++)
			perform(am, new SetNameAction(editor, new Object[] { node }, Integer.toString(i)));
		assertEquals(3, am.getPerformedActionCount());
		for (int i = 0; i < 3; i++)
			undo(am);
		assertEquals("2", node.getName());
		assertFalse(am.undo());
	}

	@Test
	public void actionsQueuedWhileTheWorkerIsBusyRunInTheOrderGiven() throws Exception {
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		TestNode node = new TestNode("0");
		CountDownLatch busy = new CountDownLatch(1);
		// This task holds the Swing event thread until the latch opens, so the three performs that
		// follow are queued behind it.
		SwingUtilities.invokeLater(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		for (int i = 1; i <= 3; i++)
			am.perform(new SetNameAction(editor, new Object[] { node }, Integer.toString(i)));
		busy.countDown();
		am.waitForActionsToFinish();
		// "3" as the final name shows that the queued edits ran in the order they were given.
		assertEquals("3", node.getName());
	}

	@Test
	public void editsWithTheSameEventKeyAreUndoneAsOne() throws Exception {
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		TestNode node = new TestNode("a");
		// The two edits that share key 7 count as one performed action, and one undo takes the
		// name back from "abc" to "a".
		Object key = new Long(7);
		perform(am, new SetNameAction(editor, new Object[] { node }, "ab", key));
		perform(am, new SetNameAction(editor, new Object[] { node }, "abc", key));
		assertEquals(1, am.getPerformedActionCount());
		undo(am);
		assertEquals("a", node.getName());

		// a different key starts a new edit
		perform(am, new SetNameAction(editor, new Object[] { node }, "x", key));
		// Key 8 differs from the previous edit's key, so it is recorded separately and undo
		// restores only "x".
		perform(am, new SetNameAction(editor, new Object[] { node }, "y", new Long(8)));
		assertEquals(2, am.getPerformedActionCount());
		undo(am);
		assertEquals("x", node.getName());

		// the same key on other objects starts a new edit too
		TestNode other = new TestNode("o");
		// The key matches the previous edit, but the object differs, so a second edit is kept and
		// undoing it leaves node at "x".
		perform(am, new SetNameAction(editor, new Object[] { other }, "p", key));
		assertEquals(2, am.getPerformedActionCount());
		undo(am);
		assertEquals("o", other.getName());
		assertEquals("x", node.getName());
	}

	@Test
	public void aLockedObjectRefusesTheEdit() throws Exception {
		TestEditor editor = new TestEditor();
		TestNode node = new TestNode("kept");
		node.setValue("locked", Boolean.TRUE);
		try {
			// The LockedException comes from the constructor, before anything is performed, and
			// the name stays "kept".
			new SetNameAction(editor, new Object[] { node }, "changed");
			fail("a locked object took an edit");
		} catch (LockedException e) {
			assertEquals("kept", node.getName());
		}
		node.setValue("locked", Boolean.FALSE);
		// Once "locked" is false, the same construction succeeds.
		new SetNameAction(editor, new Object[] { node }, "changed");
	}
}
