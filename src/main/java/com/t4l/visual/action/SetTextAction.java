package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

/**
 * Records the typing done in a text box (its text before and after), so it can be undone.
 */
public class SetTextAction extends Action {
	final String before, after;

	/** @param before the text before the typing; the text box holds the text after it. */
	public SetTextAction(DocumentEditor docEditor, VisualTextBox t, String before)
			throws LockedException {
		super(docEditor, new Object[] { t });
		this.before = before;
		// Read now, so the typing must already be in the box.
		this.after = t.getText();
	}

	protected void doWork() {
		((VisualTextBox) getChangedObjects()[0]).setText(after);
	}

	protected void undoWork() {
		((VisualTextBox) getChangedObjects()[0]).setText(before);
	}

	protected boolean concatenateAfter(Action a) {
		// Each typing session stays its own edit.
		return false;
	}
}
