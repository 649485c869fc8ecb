package com.t4l.visual;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Walks the pages of a site in order, descending into nested groups.
 */
public class VCGIterator implements Iterator {
	private final Iterator pages;

	public VCGIterator(VisualCanvasGroup group) {
		// Walks the array that getCanvases() returns when the iterator is made; remove() is
		// unsupported.
		pages = Arrays.asList(group.getCanvases()).iterator();
	}

	public boolean hasNext() {
		return pages.hasNext();
	}

	/** @return the next VisualCanvas. */
	public Object next() {
		return pages.next();
	}
}
