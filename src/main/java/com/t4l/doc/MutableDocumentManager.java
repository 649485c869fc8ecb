package com.t4l.doc;

/**
 * A DocumentManager whose list of documents can be changed.
 */
public interface MutableDocumentManager extends DocumentManager {
	/** Adds an editor; returns false if it could not be added (for example over a limit). */
	boolean addDocumentEditor(DocumentEditor docEditor);

	/**
	 * Removes by position; the other overload removes the given editor itself.
	 */
	void removeDocumentEditor(int index);

	void removeDocumentEditor(DocumentEditor docEditor);

	void setDocumentEditor(DocumentEditor docEditor, int index);

	/** The most documents that may be open at once; less than 1 for no limit. */
	int getDocumentLimit();
}
