package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of a file as a resource, so an audio file is stored as it is
 * in a saved document or a published site.
 */
public class FileResourceWriter implements ResourceWriter {
	/**
	 * The file is read each time the resource is written, not when the writer is made.
	 */
	final File file;

	public FileResourceWriter(File file) {
		this.file = file;
	}

	public void outputResource(OutputStream out) throws IOException {
		// The bytes are copied as they are, with no re-encoding.
		MiscIO.writeFileToOutputStream(file, out);
	}

	/** Two writers of the same file produce the same bytes. */
	public boolean isComparable() {
		return true;
	}
}
