package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;

/**
 * Edits the opacity of the selected objects that have one, as one undoable action per change
 * (or per drag, when the changes share an event key).
 */
public abstract class TransparencyEditor extends Editor {
	DocumentManager docManager;

	public TransparencyEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		// Any object with HasTransparency is accepted, not only visual components.
		return obj instanceof HasTransparency;
	}

	/**
	 * Sets the opacity (0 transparent to 1 opaque) of the selected objects that have one.
	 * @return false if nothing was changed
	 */
	public boolean setTransparency(final float alpha, Object eventKey) {
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		Object[] objs = EditAction.getAccepted(this);
		if (docEditor == null || objs.length == 0)
			return false;
		try {
			return new EditAction(docEditor, objs, eventKey) {
				protected Object get(Object obj) {
					// Each object's own alpha is saved, so undo restores differing opacities even
					// though apply sets one value for all.
					return new Float(((HasTransparency) obj).getAlpha());
				}

				protected void apply(Object obj) {
					((HasTransparency) obj).setAlpha(alpha);
				}

				protected void restore(Object obj, Object oldValue) {
					((HasTransparency) obj).setAlpha(((Float) oldValue).floatValue());
				}
			}.perform();
		} catch (LockedException e) {
			// A locked object ends the edit with false.
			return false;
		}
	}
}
