package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

/**
 * Moves objects by given offsets (to align or distribute them). Steps made with the same event
 * key join into one edit.
 */
public class AlignmentAction extends Action {
	double[] dx, dy;
	final Object eventKey;

	/**
	 * @param dx the horizontal offset of each object.
	 * @param dy the vertical offset of each object.
	 */
	public AlignmentAction(DocumentEditor docEditor, Object[] obj, double[] dx, double[] dy,
			Object eventKey) throws LockedException {
		super(docEditor, obj);
		if (dx.length != obj.length || dy.length != obj.length)
			throw new IllegalArgumentException("One offset is needed per object.");
		// Copied, so concatenateAfter's sums never change the caller's arrays.
		this.dx = (double[]) dx.clone();
		this.dy = (double[]) dy.clone();
		this.eventKey = eventKey;
	}

	protected void doWork() {
		move(1);
	}

	protected void undoWork() {
		move(-1);
	}

	private void move(int sign) {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualComponent)
				((VisualComponent) obj[i]).translate(sign * dx[i], sign * dy[i]);
	}

	protected boolean concatenateAfter(Action a) {
		AlignmentAction earlier = (AlignmentAction) a;
		// A null key never joins. Steps join only when their keys are equal.
		if (eventKey == null || !eventKey.equals(earlier.eventKey))
			return false;
		// This action now holds the total of both steps, so one undo moves back by the sum (3 then
		// 4 gives 7). Index i must be the same object in both actions.
		for (int i = 0; i < dx.length; i++) {
			dx[i] += earlier.dx[i];
			dy[i] += earlier.dy[i];
		}
		return true;
	}
}
