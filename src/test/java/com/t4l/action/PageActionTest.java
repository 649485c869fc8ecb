package com.t4l.action;

import static com.t4l.action.TestEditor.perform;
import static com.t4l.action.TestEditor.redo;
import static com.t4l.action.TestEditor.undo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;

import org.junit.Test;

/** Pages added and removed as the page strip does it, and locked pages. */
public class PageActionTest {
	private static VisualCanvas page(String name) {
		// Every page in these tests is 40 by 30 and white.
		VisualCanvas c = new VisualCanvas(Color.white, 40, 30);
		c.setName(name);
		return c;
	}

	@Test
	public void removingAllPagesAndAddingANewOneIsUndoneAsOneStep() throws Exception {
		TestEditor editor = new TestEditor();
		ActionManager am = editor.getActionManager();
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas first = page("first");
		group.insert(first, 0);

		Action r = new RemoveAction(editor, new Object[] { first });
		AddAction a = new AddAction(editor, group, page("fresh"), 0, false, AddAction.TYPE_NORMAL);
		final int[] hooks = { 0 };
		a.addActionHook(new Runnable() {
			public void run() {
				hooks[0]++;
			}
		});
		// Removing the only page and adding the new one is a single undo step, so the group is
		// never left empty.
		perform(am, new CombinedAction(r, a));
		assertEquals(1, group.getCanvasCount());
		assertEquals("fresh", group.getCanvas(0).getName());
		assertEquals(1, am.getPerformedActionCount());

		undo(am);
		assertEquals(1, group.getCanvasCount());
		assertEquals("first", group.getCanvas(0).getName());
		redo(am);
		assertEquals("fresh", group.getCanvas(0).getName());
		// The hook ran once for the perform, once for the undo and once for the redo.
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
		// Both pages are offered, but the locked one is left out of the changed objects.
		RemoveAction remove = new RemoveAction(editor, new Object[] { locked, free }, false);
		assertEquals(1, remove.getChangedObjects().length);
		assertSame(free, remove.getChangedObjects()[0]);
	}
}
