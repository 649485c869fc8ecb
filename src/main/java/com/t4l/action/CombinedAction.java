package com.t4l.action;

import java.util.Vector;

/**
 * Several actions done, undone and redone as one edit: done in order, undone in reverse order.
 */
public class CombinedAction extends Action {
	private final Action[] actions;

	public CombinedAction(Action first, Action second) throws LockedException {
		this(new Action[] { first, second });
	}

	public CombinedAction(Action[] actions) throws LockedException {
		// The super constructor needs the editor and the objects before this.actions is set, so
		// both come from the argument. An empty array gives a null editor.
		super(actions.length > 0 ? actions[0].getDocumentEditor() : null, collectChangedObjects(actions));
		// Copied, so later changes to the caller's array do not change the parts.
		this.actions = (Action[]) actions.clone();
	}

	private static Object[] collectChangedObjects(Action[] actions) {
		Vector v = new Vector();
		for (int i = 0; i < actions.length; i++) {
			Object[] obj = actions[i].getChangedObjects();
			for (int j = 0; j < obj.length; j++)
				if (!v.contains(obj[j]))
					v.add(obj[j]);
		}
		return v.toArray();
	}

	/** The locks were checked when each part was built. */
	public boolean abortIfLocked() {
		// Returning false also makes the super constructor skip its lock loop.
		return false;
	}

	public Action[] getActions() {
		return (Action[]) actions.clone();
	}

	/** Whether one of the parts (at any depth) is of the named class. */
	public boolean containsAction(String className) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getClass().getName().equals(className))
				return true;
			if (actions[i] instanceof CombinedAction && ((CombinedAction) actions[i]).containsAction(className))
				return true;
		}
		return false;
	}

	/** If a part fails, the parts already done are undone before the error is passed on. */
	protected void doWork() throws Exception {
		int i = 0;
		try {
			for (; i < actions.length; i++)
				actions[i].doAction();
		} catch (Exception e) {
			for (int j = i - 1; j >= 0; j--) {
				try {
					actions[j].undoAction();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			throw e;
		}
	}

	protected void undoWork() throws Exception {
		for (int i = actions.length - 1; i >= 0; i--)
			actions[i].undoAction();
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public Object[] getSelectionBeforeAction() {
		if (actions.length == 0)
			return super.getSelectionBeforeAction();
		// The first part's before-selection and the last part's after-selection cover the edit as
		// a whole.
		return actions[0].getSelectionBeforeAction();
	}

	public Object[] getSelectionAfterAction() {
		if (actions.length == 0)
			return super.getSelectionAfterAction();
		return actions[actions.length - 1].getSelectionAfterAction();
	}

	public boolean isTransparent() {
		// An empty combination counts as transparent.
		for (int i = 0; i < actions.length; i++)
			if (!actions[i].isTransparent())
				return false;
		return true;
	}

	public boolean shouldRunInsideAWT() {
		for (int i = 0; i < actions.length; i++)
			if (!actions[i].shouldRunInsideAWT())
				return false;
		return true;
	}
}
