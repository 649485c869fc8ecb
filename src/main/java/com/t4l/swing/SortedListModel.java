package com.t4l.swing;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator (by default their natural order,
 * or their text when they are not Comparable). Equal elements keep the order they were added in.
 */
public class SortedListModel extends AbstractListModel {
	protected final Vector elements = new Vector();
	private Comparator comparator;

	private static final Comparator NATURAL = new Comparator() {
		public int compare(Object a, Object b) {
			// compareTo is used only when b is an instance of a's class. Otherwise the elements
			// are compared by their text, with null as "null". So Integer 10 sorts before "9",
			// because "10" sorts before "9".
			if (a instanceof Comparable && b != null && a.getClass().isInstance(b))
				return ((Comparable) a).compareTo(b);
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	};

	private Comparator getComparator() {
		return comparator == null ? NATURAL : comparator;
	}

	/**
	 * Changes the order; the present elements are sorted again.
	 */
	public void setComparator(Comparator c) {
		comparator = c;
		synchronized (elements) {
			// Fewer than two elements: nothing to sort and no event.
			if (elements.size() < 2)
				return;
			// Collections.sort is stable, so equal elements keep their order.
			Collections.sort(elements, getComparator());
		}
		fireContentsChanged(this, 0, getSize() - 1);
	}

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		synchronized (elements) {
			// An index out of range gives null instead of an exception.
			if (index < 0 || index >= elements.size())
				return null;
			return elements.get(index);
		}
	}

	/** Adds every element (sorted), with one event. */
	public void addAll(Object[] objs) {
		if (objs == null || objs.length == 0)
			return;
		synchronized (elements) {
			for (int a = 0; a < objs.length; a++)
				elements.add(insertionPoint(objs[a]), objs[a]);
		}
		// One event for the whole list rather than one per element.
		fireContentsChanged(this, 0, getSize() - 1);
	}

	/** The index after the last element not greater than obj (keeps insertion order of ties). */
	private int insertionPoint(Object obj) {
		Comparator c = getComparator();
		int lo = 0, hi = elements.size();
		while (lo < hi) {
			// The unsigned shift keeps lo + hi from overflowing to a negative index.
			int mid = (lo + hi) >>> 1;
			if (c.compare(elements.get(mid), obj) <= 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	public int indexOf(Object obj) {
		return elements.indexOf(obj);
	}

	public boolean removeElement(Object obj) {
		int i;
		synchronized (elements) {
			i = elements.indexOf(obj);
			if (i < 0)
				return false;
			elements.remove(i);
		}
		// Fired outside the lock.
		fireIntervalRemoved(this, i, i);
		return true;
	}

	public void removeAllElements() {
		int size;
		synchronized (elements) {
			size = elements.size();
			elements.clear();
		}
		// A list that is already empty fires no event.
		if (size > 0)
			fireIntervalRemoved(this, 0, size - 1);
	}
}
