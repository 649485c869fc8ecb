package com.t4l.visual;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Walks the pages of a site in order, descending into nested groups.
 */
public class VCGIterator implements Iterator {
	/** Per level being walked: the group and the index of its next child. */
	private final Stack groups = new Stack();
	private final Stack indices = new Stack();
	private VisualCanvas next;

	public VCGIterator(VisualCanvasGroup group) {
		groups.push(group);
		indices.push(new Integer(0));
		advance();
	}

	/** Finds the next page, depth first. */
	private void advance() {
		next = null;
		while (!groups.isEmpty()) {
			VisualCanvasGroup g = (VisualCanvasGroup) groups.peek();
			int i = ((Integer) indices.pop()).intValue();
			if (i >= g.getRealChildCount()) {
				groups.pop();
				continue;
			}
			indices.push(new Integer(i + 1));
			Object child = g.getChildAt(i);
			if (child instanceof VisualCanvas) {
				next = (VisualCanvas) child;
				return;
			} else if (child instanceof VisualCanvasGroup) {
				groups.push(child);
				indices.push(new Integer(0));
			}
		}
	}

	public boolean hasNext() {
		return next != null;
	}

	/** @return the next VisualCanvas. */
	public Object next() {
		if (next == null)
			throw new NoSuchElementException();
		VisualCanvas c = next;
		advance();
		return c;
	}

	public void remove() {
		throw new UnsupportedOperationException("Pages cannot be removed through this iterator.");
	}
}
