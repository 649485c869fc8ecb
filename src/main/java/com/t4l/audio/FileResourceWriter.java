package com.t4l.audio;

import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the bytes of a file as a resource, so an audio file is stored as it is
 * in a saved document or a published site.
 */
public class FileResourceWriter implements ResourceWriter {
	final File file;

	public FileResourceWriter(File file) {
		if (file == null)
			throw new NullPointerException("No file was given.");
		this.file = file;
	}

	public void outputResource(OutputStream out) throws IOException {
		if (!file.exists())
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" does not exist.");
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[8192];
			int k;
			while ((k = in.read(b)) != -1)
				out.write(b, 0, k);
		} finally {
			in.close();
		}
	}

	/** Two writers of the same file produce the same bytes. */
	public boolean isComparable() {
		return true;
	}
}
