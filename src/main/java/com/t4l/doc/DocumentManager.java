package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

/**
 * Keeps the open documents (DocumentEditors) of a window and which of them is selected. Change
 * listeners hear of selection changes, list data listeners of the list, and action listeners of
 * every action performed in any of the documents.
 */
public interface DocumentManager {
	/**
	 * Valid indexes for getDocumentEditor run from 0 to one less than this.
	 */
	int getDocumentEditorCount();

	/** The editor at the index, or null if the index is out of range. */
	DocumentEditor getDocumentEditor(int index);

	/** The selected editor, or null. */
	DocumentEditor getSelectedDocumentEditor();

	boolean setSelectedDocumentEditor(DocumentEditor docEditor);

	boolean setSelectedDocumentEditor(int index);

	/**
	 * The window these documents belong to.
	 */
	JFrame getRootFrame();

	/**
	 * ApplicationFrame listens here to retitle its window and to move its selection delegate's
	 * listeners to the newly selected document.
	 */
	void addChangeListener(ChangeListener l);

	void removeChangeListener(ChangeListener l);

	void addListDataListener(ListDataListener l);

	void removeListDataListener(ListDataListener l);

	void addActionListener(ActionListener l);

	void removeActionListener(ActionListener l);

	/** Asks the selected editor for a value; the default if there is none. */
	Object get(String key, Object defaultValue);

	/** Gives a value to every editor, now and as they are added. */
	void set(String key, Object newValue);
}
