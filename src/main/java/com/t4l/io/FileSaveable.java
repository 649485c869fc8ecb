package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * A document kept in a file, which can be saved to it and read back from it.
 */
public interface FileSaveable {
	/** Returns the file the document was last saved to or read from, or null. */
	public File getSavedFile();

	/**
	 * Sets the file that getSavedFile returns and that saveFile and revertFile then use.
	 */
	public void setSavedFile(File file);

	/**
	 * Writes the document to its file.
	 *
	 * @return whether it was written
	 */
	public boolean saveFile() throws IOException;

	/** Reads the document back from its file, dropping the changes made since. */
	public void revertFile() throws IOException;
}
