package com.t4l.doc;

/**
 * Something whose changes can be saved.
 */
public interface Saveable {
	/** Whether there are changes that have not been saved. */
	boolean isDirty();

	/** Saves; returns true if the changes were saved. */
	boolean save();
}
