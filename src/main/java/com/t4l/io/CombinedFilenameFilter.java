package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files that any of its filters accepts, and names them with a description
 * (such as "Supported Images").
 */
public class CombinedFilenameFilter implements FilenameFilter {
	private final FilenameFilter[] filters;

	private final String description;

	public CombinedFilenameFilter(FilenameFilter[] filters, String description) {
		// The array is cloned, so later changes to the caller's array do not change what this
		// filter accepts.
		this.filters = (FilenameFilter[]) filters.clone();
		this.description = description;
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, String description) {
		this(new FilenameFilter[] { f1, f2 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter f1, FilenameFilter f2, FilenameFilter f3, String description) {
		this(new FilenameFilter[] { f1, f2, f3 }, description);
	}

	public boolean accept(File dir, String name) {
		for (int a = 0; a < filters.length; a++) {
			// Null entries are skipped, so a null passed to the 2- or 3-filter constructor is
			// allowed. An empty array accepts nothing.
			if (filters[a] != null && filters[a].accept(dir, name))
				return true;
		}
		return false;
	}

	/** The description, which the open dialog shows. */
	public String toString() {
		return description;
	}
}
