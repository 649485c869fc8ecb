package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes an XMLSerializable as an XML document (UTF-8); the data it refers to goes to the resource
 * manager as further resources.
 */
public class XMLResourceWriter implements ResourceWriter {
	private final XMLSerializable obj;
	private final ResourceManager rm;

	public XMLResourceWriter(XMLSerializable obj, ResourceManager rm) {
		this.obj = obj;
		this.rm = rm;
	}

	public void outputResource(OutputStream out) throws IOException {
		// the zip entry stays open for the caller: closing the print stream must not close it
		PrintStream ps = new PrintStream(new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				flush();
			}
		}, false, "UTF-8");
		ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		obj.outputXML(ps, "", rm);
		ps.flush();
		if (ps.checkError())
			throw new IOException("The XML could not be written.");
	}

	/** The document itself is never merged with another resource. */
	public boolean isComparable() {
		return false;
	}
}
