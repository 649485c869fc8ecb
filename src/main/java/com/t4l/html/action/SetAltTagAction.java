package com.t4l.html.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.HTMLUtils;
import com.t4l.visual.VisualMember;

/**
 * Sets the alt tag (the text a published page shows in place of a member) of visual members.
 * Actions with equal event keys are coalesced.
 */
public class SetAltTagAction extends Action {

	Object eventKey;
	String newValue;
	Object[] oldValues;

	/**
	 * Sets the alt tag of the VisualMembers among obj.
	 */
	public SetAltTagAction(DocumentEditor docEditor, Object[] obj, String newValue, Object eventKey)
			throws LockedException {
		super(docEditor, isolateMembers(obj));
		this.newValue = newValue;
		this.eventKey = eventKey;
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("Illegal attempt to set the alt tag when there were no visual members provided.");
	}

	/**
	 * Returns the VisualMember objects found in the given array.
	 */
	public static VisualMember[] isolateMembers(Object[] array) {
		int ctr = 0;
		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof VisualMember) ctr++;
		}
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof VisualMember) m[ctr++] = (VisualMember) array[a];
		}
		return m;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// Captured only on the first run, so a redo keeps the original tags.
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int a = 0; a < obj.length; a++)
				oldValues[a] = ((VisualMember) obj[a]).getValue(HTMLUtils.KEY_ALTTAG);
		}
		for (int a = 0; a < obj.length; a++)
			((VisualMember) obj[a]).setValue(HTMLUtils.KEY_ALTTAG, newValue);
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int a = 0; a < obj.length; a++)
			((VisualMember) obj[a]).setValue(HTMLUtils.KEY_ALTTAG, oldValues[a]);
	}

	/**
	 * Coalesces with an earlier action that has an equal event key.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetAltTagAction earlier = (SetAltTagAction) earlierAction;
		if (earlier.eventKey == null || eventKey == null) return false;
		if (!earlier.eventKey.equals(eventKey)) return false;
		oldValues = earlier.oldValues;
		return true;
	}
}
