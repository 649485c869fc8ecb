package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualComponent;

/**
 * Adds the same children to several parents (e.g. members to every page) as one edit: the first
 * parent gets the given children, each other parent a copy of them.
 */
public class AddToMultipleAction extends Action {
	final AddAction[] adds;

	/**
	 * @param index where to insert in each parent; -1 for after the last child.
	 * @param center true to centre the children on each page.
	 * @param type one of the <code>AddAction.TYPE_*</code> values.
	 */
	public AddToMultipleAction(DocumentEditor docEditor, VectorSelectableNode[] parents,
			SelectableTreeNode[] children, int index, boolean center, int type)
			throws LockedException {
		super(docEditor, parents);
		adds = new AddAction[parents.length];
		for (int i = 0; i < parents.length; i++) {
			SelectableTreeNode[] c = children;
			// Only parents after the first get copies, so one node is never put into two parents.
			// Children that are not VisualComponents are shared as they are.
			if (i > 0) {
				c = new SelectableTreeNode[children.length];
				for (int j = 0; j < children.length; j++)
					c[j] = children[j] instanceof VisualComponent ? (SelectableTreeNode) ((VisualComponent) children[j])
							.clone()
							: children[j];
			}
			// A negative index appends. A larger index is clamped to each parent's own count:
			// index 5 with 3 children inserts at 3.
			int k = index < 0 ? parents[i].getRealChildCount() : Math.min(index, parents[i]
					.getRealChildCount());
			adds[i] = new AddAction(docEditor, parents[i], c, k, center, type);
		}
	}

	protected void doWork() throws Exception {
		for (int i = 0; i < adds.length; i++)
			adds[i].doAction();
	}

	protected void undoWork() throws Exception {
		// Undone in reverse order of doWork, so later insertions come out first.
		for (int i = adds.length - 1; i >= 0; i--)
			adds[i].undoAction();
	}

	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
