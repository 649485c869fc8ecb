package com.t4l.action;

import static org.junit.Assert.assertTrue;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;

/** A document editor with its own selection and action manager. */
class TestEditor extends SimpleDocumentEditor {
	TestEditor() {
		// The editor has its own selection model and action manager, so tests share no undo
		// history.
		super(null, new SimpleSelectionModel(), new ActionManager(), null, null);
	}

	/** Performs the action and waits for it to finish. */
	static void perform(ActionManager am, Action a) {
		// Actions may finish asynchronously. Waiting lets the next assertion see the result.
		am.perform(a);
		am.waitForActionsToFinish();
	}

	static void undo(ActionManager am) {
		// A refused undo or redo fails at the call, not at a later assertion.
		assertTrue(am.undo());
		am.waitForActionsToFinish();
	}

	static void redo(ActionManager am) {
		assertTrue(am.redo());
		am.waitForActionsToFinish();
	}

	public boolean isDirty() {
		return actionManager.isDirty();
	}

	public boolean save() {
		// Marks the current state as saved, so isDirty turns false until the next edit.
		actionManager.savePerformed();
		return true;
	}

	public String getName() {
		return "test";
	}

	public boolean setName(String name) {
		return false;
	}
}
