package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A standard stream that also copies every line written to it into the session log
 * (<code>SessionManager</code>'s logger), when there is one.
 */
public class LogFilter extends PrintStream {
	private final PrintStream original;

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LogFilter(PrintStream original) {
		super(original, true);
		this.original = original;
	}

	public void write(int b) {
		synchronized (this) {
			original.write(b);
			collect(b);
		}
	}

	public void write(byte[] buf, int off, int len) {
		synchronized (this) {
			original.write(buf, off, len);
			for (int a = off; a < off + len; a++)
				collect(buf[a]);
		}
	}

	/**
	 * Hands an object (such as a throwable) to the original stream as an object, so a stream
	 * that treats throwables apart still sees it, and logs its text.
	 */
	public void println(Object x) {
		synchronized (this) {
			original.println(x);
			// The text is collected with a newline, so the line is logged at once.
			byte[] b = (String.valueOf(x) + "\n").getBytes();
			for (int a = 0; a < b.length; a++)
				collect(b[a]);
		}
	}

	public void flush() {
		original.flush();
	}

	private void collect(int b) {
		if (b == '\n') {
			String s = line.toString();
			// A carriage return from a CRLF line end is dropped, so logged lines carry no trailing
			// '\r'.
			if (s.endsWith("\r"))
				s = s.substring(0, s.length() - 1);
			line.reset();
			FileLogger logger = SessionManager.logger;
			if (logger != null)
				logger.println(s);
		} else {
			// Bytes wait here until a newline comes. A last line with no newline is never logged.
			line.write(b);
		}
	}
}
