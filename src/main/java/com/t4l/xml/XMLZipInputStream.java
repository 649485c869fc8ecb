package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The buffered stream under a document zip being read. Closing it does not close the source:
 * the parser of an entry may close what it reads, and the reader closes the source itself once
 * every entry is read.
 */
public class XMLZipInputStream extends BufferedInputStream {
	public XMLZipInputStream(InputStream in) {
		// A 64 KB read buffer.
		super(in, 64 * 1024);
	}

	/**
	 * Buffered bytes and the source stay open; XMLZipReader.read() closes the source itself.
	 */
	public void close() throws IOException {
		// the owner of the source closes it
	}
}
