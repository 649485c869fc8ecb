package com.t4l.doc;

import java.io.File;

/**
 * Opens the documents the operating system asks the program to open.
 */
public interface DocumentOpener {
	/** File names that are never opened as documents (folder metadata of the systems). */
	String[] ignorableNames = new String[] { ".DS_Store", "Thumbs.db", "desktop.ini", "Icon\r" };

	/** Opens the file; null means the program was started without one. */
	void openDocument(File file);
}
