/*
 * Output stream that discards every byte written and only counts them, so getLength reports an
 * encoded size without keeping the data in memory.
 */
package com.t4l.wb.editor;

import java.io.OutputStream;

class FakeOutputStream extends OutputStream {
	long length = 0;
	public FakeOutputStream() {

	}
	public void close() {

	}
	public void flush() {

	}
	public void write(byte[] b, int offset, int len) {
		length += len;
	}
	public void write(byte[] b) {
		length += b.length;
	}
	public void write(int i) {
		length++;
	}
	public long getLength() {
		return length;
	}
}
