package com.t4l.html.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.EditAction;
import com.t4l.html.HTMLUtils;
import com.t4l.visual.VisualMember;

/**
 * Sets the alt tag (the text a published page shows in place of a member) of visual members.
 * Actions with equal event keys are coalesced.
 */
public class SetAltTagAction extends EditAction {

	String newValue;

	/**
	 * Sets the alt tag of the VisualMembers among obj.
	 */
	public SetAltTagAction(DocumentEditor docEditor, Object[] obj, String newValue, Object eventKey)
			throws LockedException {
		// Objects that are not VisualMembers are dropped before the action sees them.
		super(docEditor, isolateMembers(obj), eventKey);
		this.newValue = newValue;
		// An action with no objects to change is refused.
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("Illegal attempt to set the alt tag when there were no visual members provided.");
	}

	/**
	 * Returns the VisualMember objects found in the given array.
	 */
	static VisualMember[] isolateMembers(Object[] array) {
		// One pass counts and one pass fills, so the array has the exact length and keeps the
		// order of obj.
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

	protected Object get(Object obj) {
		return ((VisualMember) obj).getValue(HTMLUtils.KEY_ALTTAG);
	}

	protected void apply(Object obj) {
		((VisualMember) obj).setValue(HTMLUtils.KEY_ALTTAG, newValue);
	}

	/**
	 * Puts back whatever get returned before, null included.
	 */
	protected void restore(Object obj, Object oldValue) {
		((VisualMember) obj).setValue(HTMLUtils.KEY_ALTTAG, oldValue);
	}
}
