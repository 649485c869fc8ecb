package com.t4l.xml;

import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * An output stream that keeps nothing: it counts the bytes written and their CRC-32, to compare
 * data without storing it.
 */
public class CRCFakeOutputStream extends OutputStream {
	private final CRC32 crc = new CRC32();
	private int size = 0;

	public void write(int b) {
		crc.update(b);
		size++;
	}

	public void write(byte[] b, int off, int len) {
		crc.update(b, off, len);
		size += len;
	}

	/** The number of bytes written. */
	public int size() {
		return size;
	}

	/** The CRC-32 of the bytes written. */
	public long getChecksum() {
		return crc.getValue();
	}
}
