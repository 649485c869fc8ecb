package com.t4l.xml;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The buffered stream under a document zip being written; closing it closes the file.
 */
public class XMLZipOutputStream extends BufferedOutputStream {
	public XMLZipOutputStream(OutputStream out) {
		// A 64 KB buffer; close() flushes it before closing the file.
		super(out, 64 * 1024);
	}
}
