package com.t4l.action;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;

/** A document editor with its own selection and action manager. */
class TestEditor extends SimpleDocumentEditor {
	TestEditor() {
		super(null, new SimpleSelectionModel(), new ActionManager(), null, null);
	}

	public boolean isDirty() {
		return actionManager.isDirty();
	}

	public boolean save() {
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
