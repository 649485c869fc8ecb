package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualScrollPane;

import java.awt.Font;
import java.util.Vector;

/**
 * Edits the font (family, size, bold, italic) of the selected objects that have one. Each change
 * is one undoable action; changes with the same event key (one drag of the size slider) join.
 */
public abstract class FontEditor extends Editor {
	DocumentManager docManager;
	/** the font of the leading selection, as of the last {@link #updateSettings} */
	Font selectedFont;

	public FontEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	/** Reads the font of the leading selection (looking into a scroll pane). */
	public void updateSettings() {
		// With no selection model, the font is null.
		Object obj = getHasFont(getSelectionModel() == null ? null : getLeadingSelection());
		selectedFont = obj == null ? null : ((HasFont) obj).getFont();
	}

	/** @return the font of the leading selection, or null if it has none */
	public Font getSelectedFont() {
		// Null is also cached when the leading selection has no font, so each call reads it again.
		if (selectedFont == null)
			updateSettings();
		return selectedFont;
	}

	static Object getHasFont(Object obj) {
		// An empty scroll pane is not looked into.
		if (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).getChildCount() > 0)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		return obj instanceof HasFont ? obj : null;
	}

	/**
	 * Whether a change to these objects is an undoable edit of the objects. False means it only
	 * sets the style of what is typed next (a text box being edited with no text selected): the
	 * change is then made directly. Subclasses may replace scroll panes in the array by the text
	 * boxes they hold.
	 */
	protected boolean postEvent(HasFont[] objects) {
		return true;
	}

	public void setFontFamily(HasFont[] objects, final String family, Object eventKey) {
		change(objects, eventKey, new Change() {
			void apply(HasFont f) {
				f.setFontName(family);
			}
		});
	}

	public void setFontSize(HasFont[] objects, final float size, Object eventKey) {
		change(objects, eventKey, new Change() {
			void apply(HasFont f) {
				f.setFontSize(size);
			}
		});
	}

	public void setFontBold(HasFont[] objects, final boolean bold) {
		change(objects, null, new Change() {
			void apply(HasFont f) {
				f.setFontBold(bold);
			}
		});
	}

	public void setFontItalic(HasFont[] objects, final boolean italic) {
		change(objects, null, new Change() {
			void apply(HasFont f) {
				f.setFontItalic(italic);
			}
		});
	}

	static abstract class Change {
		abstract void apply(HasFont f);
	}

	static class FontAction extends EditAction {
		Change change;

		FontAction(DocumentEditor d, Object[] objects, Object eventKey, Change change) throws LockedException {
			super(d, objects, eventKey);
			this.change = change;
		}

		protected Object get(Object obj) {
			return ((HasFont) obj).getFont();
		}

		protected void apply(Object obj) {
			change.apply((HasFont) obj);
		}

		protected void restore(Object obj, Object oldValue) {
			((HasFont) obj).setFont((Font) oldValue);
		}

		/** Joins only changes of the same kind (size with size, family with family). */
		protected boolean concatenateAfter(com.t4l.action.Action earlierAction) {
			// Each setter makes its own anonymous Change class, so a size change joins only size
			// changes. Bold and italic pass a null key and never join.
			if (((FontAction) earlierAction).change.getClass() != change.getClass())
				return false;
			return super.concatenateAfter(earlierAction);
		}
	}

	void change(HasFont[] objects, Object eventKey, Change change) {
		// Null or empty input does nothing, not even a re-read of the settings.
		if (objects == null || objects.length == 0)
			return;
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		// Asked before the objects are unwrapped, since postEvent may replace scroll panes in the
		// array.
		boolean undoable = postEvent(objects);
		Vector v = new Vector();
		for (int a = 0; a < objects.length; a++) {
			Object o = getHasFont(objects[a]);
			// Unwrapped and with duplicates dropped, so a text box reached both directly and
			// through its scroll pane is changed only once.
			if (o != null && !v.contains(o))
				v.add(o);
		}
		// With no document editor, the change is applied directly and cannot be undone.
		if (undoable && docEditor != null) {
			try {
				new FontAction(docEditor, v.toArray(), eventKey, change).perform();
			} catch (LockedException e) {
				// A locked object stops the whole change, and the settings are not read again.
				return;
			}
		} else {
			for (int a = 0; a < v.size(); a++)
				change.apply((HasFont) v.get(a));
		}
		updateSettings();
	}
}
