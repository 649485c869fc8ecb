package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Writes lines to a log file. Lines are kept until as many as the logging frequency are
 * waiting, then added to the end of the file; the file is open only while lines are added,
 * so it may be moved or rewritten between writes (raise the frequency while doing that,
 * and set it back to write what waited).
 */
public class FileLogger {
	private final File file;

	private int frequency;

	private final Vector pending = new Vector();

	/**
	 * @param file the log file
	 * @param append whether to keep what the file holds; if not, it is emptied
	 * @param frequency how many lines wait before they are written
	 */
	public FileLogger(File file, boolean append, int frequency) throws IOException {
		this.file = file;
		// A frequency below 1 is raised to 1, so every line is written at once.
		this.frequency = Math.max(1, frequency);
		if (!append || !file.exists()) {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			// Opening without append and closing at once empties the file, or creates it if it is
			// missing.
			new FileOutputStream(file, false).close();
		}
	}

	/** Adds a line to the log. */
	public synchronized void println(String s) {
		// Null is logged as the text "null", so the waiting list holds only strings.
		pending.add(s == null ? "null" : s);
		if (pending.size() >= frequency)
			flush();
	}

	/**
	 * Sets how many lines wait before they are written; lines that now reach it are
	 * written at once.
	 */
	public synchronized void setLoggingFrequency(int i) {
		frequency = Math.max(1, i);
		if (pending.size() >= frequency)
			flush();
	}

	/** Writes the waiting lines. */
	public synchronized void flush() {
		if (pending.size() == 0)
			return;
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				String lf = System.getProperty("line.separator");
				for (int a = 0; a < pending.size(); a++) {
					w.write((String) pending.get(a));
					w.write(lf);
				}
			} finally {
				w.close();
			}
			// Lines are dropped only after the whole batch is written. If writing fails midway,
			// all of them are written again on the next attempt, so some may appear twice in the
			// file.
			pending.clear();
		} catch (IOException e) {
			// The log cannot report its own failure through the standard streams, which may
			// lead back here; the lines wait for the next attempt.
		}
	}
}
