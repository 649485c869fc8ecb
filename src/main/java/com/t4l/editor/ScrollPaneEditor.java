package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualScrollPane;

/**
 * Edits whether the selected scroll panes (text boxes that scroll) show their vertical scroll
 * bar, as one undoable action.
 */
public abstract class ScrollPaneEditor extends Editor {
	DocumentManager docManager;

	public ScrollPaneEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	/**
	 * Shown only when the leading selection is itself a scroll pane; a text box inside one does
	 * not count.
	 */
	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualScrollPane;
	}

	/** @return whether the leading scroll pane shows its vertical scroll bar */
	public boolean isVerticalScrollBarVisible() {
		Object obj = getLeadingSelection();
		return obj instanceof VisualScrollPane && ((VisualScrollPane) obj).isVerticalScrollBarVisible();
	}

	/** Shows or hides the vertical scroll bar of the selected scroll panes. */
	public boolean setVerticalScrollBarVisible(final boolean visible) {
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		Object[] objs = EditAction.getAccepted(this);
		// With no document or no accepted pane, false is returned and no action is recorded.
		if (docEditor == null || objs.length == 0)
			return false;
		try {
			return new EditAction(docEditor, objs, null) {
				protected Object get(Object obj) {
					// The value is saved per pane, so undo gives each pane its own old setting
					// even though apply sets one value for all.
					return Boolean.valueOf(((VisualScrollPane) obj).isVerticalScrollBarVisible());
				}

				protected void apply(Object obj) {
					((VisualScrollPane) obj).setVerticalScrollBarVisible(visible);
				}

				protected void restore(Object obj, Object oldValue) {
					((VisualScrollPane) obj).setVerticalScrollBarVisible(((Boolean) oldValue).booleanValue());
				}
			}.perform();
		} catch (LockedException e) {
			return false;
		}
	}
}
