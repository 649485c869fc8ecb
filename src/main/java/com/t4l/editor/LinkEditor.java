package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;

import java.util.Vector;

/**
 * Edits the link of the selected objects (a page, the next or previous page, a web address, an
 * e-mail address or a file), as one undoable action. A scroll pane's link is that of the text
 * box it holds.
 */
public abstract class LinkEditor extends Editor {
	DocumentManager docManager;

	public LinkEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	/**
	 * A scroll pane stands for its first child, the text box it holds. An empty scroll pane, or
	 * anything that is not a component, gives null.
	 */
	static VisualComponent getLinkable(Object obj) {
		if (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).getChildCount() > 0)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		return obj instanceof VisualComponent ? (VisualComponent) obj : null;
	}

	/** @return the editor of the document shown, or null */
	public DocumentEditor getDocumentEditor() {
		return docManager == null ? null : docManager.getSelectedDocumentEditor();
	}

	/** @return the link of the leading selection, or null */
	public Object getLink() {
		VisualComponent c = getLinkable(getLeadingSelection());
		return c == null ? null : c.getLink();
	}

	public boolean setLink(Object newLink) {
		return setLink(newLink, null);
	}

	/**
	 * Sets the link of the selected objects this editor accepts; null removes it. The link type
	 * follows from the link (see Links.getLinkType).
	 * @return false if nothing was changed
	 */
	public boolean setLink(final Object newLink, Object eventKey) {
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		Object[] selection = getSelection();
		Vector v = new Vector();
		for (int a = 0; a < selection.length; a++) {
			if (!acceptsObject(selection[a]))
				continue;
			VisualComponent c = getLinkable(selection[a]);
			// A scroll pane and its own box may both be selected, so the same component can come
			// up twice. It is saved and set only once.
			if (c != null && !v.contains(c))
				v.add(c);
		}
		if (v.size() == 0)
			return false;
		try {
			return new EditAction(docEditor, v.toArray(), eventKey) {
				protected Object get(Object obj) {
					VisualComponent c = (VisualComponent) obj;
					// The type is saved along with the link, since the old link and type are put
					// back together on undo.
					return new Object[] { c.getLink(), c.getLinkType() };
				}

				protected void apply(Object obj) {
					VisualComponent c = (VisualComponent) obj;
					c.setLink(newLink);
				}

				protected void restore(Object obj, Object oldValue) {
					VisualComponent c = (VisualComponent) obj;
					Object[] old = (Object[]) oldValue;
					// The type is set after the link, so it ends up as the saved one whatever
					// setLink leaves.
					c.setLink(old[0]);
					c.setLinkType((String) old[1]);
				}
			}.perform();
		} catch (LockedException e) {
			// A locked object ends the edit with false.
			return false;
		}
	}
}
