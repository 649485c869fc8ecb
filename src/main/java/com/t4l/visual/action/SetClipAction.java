package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.awt.Shape;

/**
 * Sets (or with null, removes) the clipping shape of a member. The steps of one gesture, made
 * with the same event key, join into one edit.
 */
public class SetClipAction extends Action {
	final Shape newClip;
	Shape oldClip;
	final Object eventKey;

	/**
	 * @param clip the clipping, in the member's untransformed coordinates unless
	 *        <code>applyTransform</code>.
	 * @param applyTransform true if the clip is given in page coordinates.
	 */
	public SetClipAction(DocumentEditor docEditor, VisualMember m, Shape clip,
			boolean applyTransform, Object eventKey) throws LockedException {
		super(docEditor, new Object[] { m });
		this.eventKey = eventKey;
		// A page-space clip is mapped through the inverse transform into the member's own space. A
		// null clip is kept as null.
		if (clip != null && applyTransform)
			clip = m.getInverseTransform().createTransformedShape(clip);
		this.newClip = clip;
		// Read now, so the action must be made before the clip changes.
		this.oldClip = m.getClipping();
	}

	protected void doWork() {
		((VisualMember) getChangedObjects()[0]).setClipping(newClip);
	}

	protected void undoWork() {
		((VisualMember) getChangedObjects()[0]).setClipping(oldClip);
	}

	protected boolean concatenateAfter(Action a) {
		SetClipAction earlier = (SetClipAction) a;
		if (eventKey == null || !eventKey.equals(earlier.eventKey))
			return false;
		// The joined edit keeps the clip from before the first step.
		oldClip = earlier.oldClip;
		return true;
	}
}
