package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

import java.util.Vector;

/**
 * The undoable action of a property editor: it applies one change to each of its objects,
 * remembering each object's old value so that undo puts it back. Changes with equal event keys
 * (one drag of a slider, one typing run) are joined into one undoable edit.
 */
public abstract class EditAction extends Action {
	Object eventKey;
	Object[] oldValues;

	public EditAction(DocumentEditor docEditor, Object[] objects, Object eventKey) throws LockedException {
		super(docEditor, objects);
		this.eventKey = eventKey;
	}

	/** @return the value of obj that this action changes */
	protected abstract Object get(Object obj);

	/** Makes the change on obj. */
	protected abstract void apply(Object obj);

	/** Puts the old value back on obj. */
	protected abstract void restore(Object obj, Object oldValue);

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// taken only on the first run, so a redo keeps the original values
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int a = 0; a < obj.length; a++)
				oldValues[a] = get(obj[a]);
		}
		for (int a = 0; a < obj.length; a++)
			apply(obj[a]);
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		// Reverse order: if an object is listed twice, its first-taken old value is the one left
		// in place.
		for (int a = obj.length - 1; a >= 0; a--)
			restore(obj[a], oldValues[a]);
	}

	/** Joins an earlier action with an equal event key: the earliest old values are kept. */
	protected boolean concatenateAfter(Action earlierAction) {
		// The earlier action must be an EditAction, or this cast throws.
		EditAction earlier = (EditAction) earlierAction;
		// A null key never joins, so each such action is its own undo step.
		if (earlier.eventKey == null || eventKey == null)
			return false;
		if (!earlier.eventKey.equals(eventKey))
			return false;
		// Old values are matched by index, so joined actions must change the same objects in the
		// same order. Undo then returns to the state before the first change.
		oldValues = earlier.oldValues;
		return true;
	}

	/** The objects of the editor's selection that it accepts. */
	static Object[] getAccepted(Editor editor) {
		Object[] selection = editor.getSelection();
		Vector v = new Vector();
		for (int a = 0; a < selection.length; a++) {
			if (editor.acceptsObject(selection[a]))
				v.add(selection[a]);
		}
		// Keeps the selection's order, and any repeated object.
		return v.toArray();
	}

	/**
	 * Performs the action through the action manager of its document editor.
	 * @return false if there is no document editor to perform it in
	 */
	public boolean perform() {
		if (docEditor == null || docEditor.getActionManager() == null)
			return false;
		docEditor.getActionManager().perform(this);
		return true;
	}
}
