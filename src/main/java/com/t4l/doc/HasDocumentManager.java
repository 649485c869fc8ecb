package com.t4l.doc;

/**
 * Something (usually a window) that keeps a DocumentManager.
 */
public interface HasDocumentManager {
	/**
	 * The manager that keeps this object's documents.
	 */
	DocumentManager getDocumentManager();
}
