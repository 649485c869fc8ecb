package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it.
 */
public class MeasuredInputStream extends FilterInputStream {
	private long read = 0;

	private long mark = 0;

	public MeasuredInputStream(InputStream in) {
		super(in);
	}

	/** Returns the number of bytes read (and skipped) so far. */
	public synchronized long getBytesRead() {
		return read;
	}

	public synchronized int read() throws IOException {
		int b = super.read();
		// The end of the stream (-1) is not counted.
		if (b != -1)
			read++;
		return b;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int k = super.read(b, off, len);
		if (k > 0)
			read += k;
		return k;
	}

	public synchronized long skip(long n) throws IOException {
		long k = super.skip(n);
		if (k > 0)
			read += k;
		return k;
	}

	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		mark = read;
	}

	public synchronized void reset() throws IOException {
		super.reset();
		// Going back to the mark also rolls back the count, so bytes read again are not counted
		// twice.
		read = mark;
	}
}
