package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

import java.util.Vector;

/**
 * Locks or unlocks the selected components (pages or members).
 */
public class SetLockAction extends Action {
	final boolean locked;
	boolean[] before;

	/** Acts on the selection of the document editor. */
	public SetLockAction(DocumentEditor docEditor, boolean locked) throws LockedException {
		// Takes the selection at construction time. Non-components are dropped.
		super(docEditor, isolateComponents(docEditor.getSelectionModel().getSelection()));
		this.locked = locked;
	}

	/** Locked objects can be unlocked, so the lock does not stop this action. */
	public boolean abortIfLocked() {
		return false;
	}

	static Object[] isolateComponents(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualComponent)
				v.add(obj[i]);
		return v.toArray();
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// Taken again on every doWork, so undo restores each object's own state from just before
		// the last do.
		before = new boolean[obj.length];
		for (int i = 0; i < obj.length; i++) {
			VisualComponent c = (VisualComponent) obj[i];
			before[i] = c.isLocked();
			c.setLocked(locked);
		}
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualComponent) obj[i]).setLocked(before[i]);
	}

	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
