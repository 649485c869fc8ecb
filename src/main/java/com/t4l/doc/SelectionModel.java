package com.t4l.doc;

import javax.swing.event.ChangeListener;

/**
 * Tracks the objects selected in a document, and which of them leads. Change listeners are told
 * whenever the selection or its leading object changes.
 */
public interface SelectionModel {
	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);

	/** The selected objects, in the order they were selected. */
	Object[] getSelection();

	/**
	 * The number of selected objects, the length of getSelection().
	 */
	int getSelectionSize();

	/** Whether every given object is selected. */
	boolean contains(Object[] obj);

	/** Replaces the selection; returns whether it changed. */
	boolean setSelection(Object[] obj);

	/** The object that leads the selection (the one most recently selected), or null. */
	Object getLeadingSelection();

	/** Makes a selected object lead (or selects it alone); returns whether anything changed. */
	boolean setLeadingSelection(Object obj);

	/**
	 * Adds to the selection, unlike setSelection, which replaces it.
	 */
	void addObjects(Object[] obj);

	/**
	 * Takes the given objects out of the selection and leaves the rest.
	 */
	void removeObjects(Object[] obj);
}
