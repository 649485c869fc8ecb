package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;

/**
 * Records a change of the geometry of members (bounds, transform, points, clipping) made
 * directly on them, for instance while a handle was dragged, so it can be undone and redone.
 * Take a snapshot with <code>getGeometry()</code> before the change; the action takes the state
 * after it when created.
 */
public class SetGeometryAction extends Action {
	/** The values that make up a member's geometry. */
	public static final String[] KEYS = { "bounds", "transform", "path", "clipping shape",
			"cropping bounds" };

	final Object[][] before;
	final Object[][] after;

	/**
	 * @param before the snapshots of the members before the change, from
	 *        <code>getGeometry()</code>.
	 */
	public SetGeometryAction(DocumentEditor docEditor, Object[] members, Object[][] before)
			throws LockedException {
		super(docEditor, members);
		// Held as given, not copied. Row i must belong to members[i].
		this.before = before;
		// Read now, so the action must be made after the change is on the members.
		after = new Object[members.length][];
		for (int i = 0; i < members.length; i++)
			after[i] = getGeometry((SelectableObject) members[i]);
	}

	/** The geometry values of a member, in the order of KEYS. */
	public static Object[] getGeometry(SelectableObject o) {
		Object[] v = new Object[KEYS.length];
		for (int i = 0; i < KEYS.length; i++)
			v[i] = o.getValue(KEYS[i]);
		return v;
	}

	/** @return true if some member's geometry differs between before and after. */
	public boolean isChange() {
		// Rows of before and after are matched by index. Before must not have more rows than
		// after.
		for (int i = 0; i < before.length; i++)
			for (int k = 0; k < KEYS.length; k++) {
				Object a = before[i][k], b = after[i][k];
				// Two nulls are equal. A null against a value is a change.
				if (a == null ? b != null : !a.equals(b))
					return true;
			}
		return false;
	}

	private void apply(Object[][] state) {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			// found by its ID: an undone removal puts back a copy of the member
			Object o = obj[i] instanceof VectorSelectableNode ? getDocumentRoot().getObjectID(
					((VectorSelectableNode) obj[i]).getID()) : null;
			// If no object has that ID, the recorded object itself is set.
			for (int k = 0; k < KEYS.length; k++)
				((SelectableObject) (o == null ? obj[i] : o)).setValue(KEYS[k], state[i][k]);
		}
	}

	protected void doWork() {
		apply(after);
	}

	protected void undoWork() {
		apply(before);
	}

	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
