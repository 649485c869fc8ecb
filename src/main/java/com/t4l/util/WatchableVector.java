package com.t4l.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A <code>Vector</code> that tells its <code>ListDataListener</code>s about every change:
 * elements added, removed or replaced, and elements moved by <code>moveUp()</code>,
 * <code>moveDown()</code>, <code>toFront()</code>, <code>toBack()</code> and
 * <code>toIndex()</code>. "Up" and "front" are toward the end of the vector (the top of a
 * stack of layers), "down" and "back" toward its start.
 * <p>
 * Listeners are told on the thread that made the change, after the change.
 */
public class WatchableVector extends Vector {
	private static final long serialVersionUID = 1L;

	private transient Vector listeners = new Vector();

	/** How deep the changing methods of this vector are nested in each thread (one may call another). */
	private transient ThreadLocal depth = new ThreadLocal() {
		// One-element array per thread, so the count changes in place without ThreadLocal.set().
		protected Object initialValue() {
			return new int[1];
		}
	};

	public WatchableVector() {
		super();
	}

	public WatchableVector(Collection c) {
		super(c);
	}

	/** Returns a copy of this vector, without its listeners. */
	public synchronized Object clone() {
		// super.clone() would share the listeners and the depth counters; the copy gets its own.
		WatchableVector v = (WatchableVector) super.clone();
		v.listeners = new Vector();
		v.depth = new ThreadLocal() {
			protected Object initialValue() {
				return new int[1];
			}
		};
		return v;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields are null after reading; both are rebuilt here.
		listeners = new Vector();
		depth = new ThreadLocal() {
			protected Object initialValue() {
				return new int[1];
			}
		};
	}

	public void addListDataListener(ListDataListener l) {
		synchronized (listeners) {
			// A listener added twice is kept once, so it hears each change once.
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	public void removeListDataListener(ListDataListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Sends one event to a snapshot of the listeners.
	 */
	private void fire(int type, int index0, int index1) {
		ListDataListener[] l;
		synchronized (listeners) {
			// Copied under the lock and called outside it, so a listener may add or remove
			// listeners.
			l = (ListDataListener[]) listeners.toArray(new ListDataListener[listeners.size()]);
		}
		// No event is built when no one listens.
		if (l.length == 0)
			return;
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		for (int a = 0; a < l.length; a++) {
			try {
				if (type == ListDataEvent.INTERVAL_ADDED)
					l[a].intervalAdded(e);
				else if (type == ListDataEvent.INTERVAL_REMOVED)
					l[a].intervalRemoved(e);
				else
					l[a].contentsChanged(e);
			} catch (RuntimeException ex) {
				// A failing listener neither stops the others nor undoes the change.
				ex.printStackTrace();
			}
		}
	}

	private void enter() {
		((int[]) depth.get())[0]++;
	}

	/** @return whether the outermost changing method is leaving */
	private boolean leave() {
		int[] d = (int[]) depth.get();
		d[0]--;
		return d[0] == 0;
	}

	// ------------------------------------------------------------ adding

	public boolean add(Object obj) {
		int index;
		boolean outer;
		// Only the outermost changing call fires: a nested call, one overridden method reached
		// from another, would otherwise report the same change twice.
		enter();
		try {
			// The new index is read under the same lock as the add, so another thread's add cannot
			// land between them.
			synchronized (this) {
				super.add(obj);
				index = size() - 1;
			}
		} finally {
			// Left in finally so a failed change, such as a bad index, cannot leave the depth
			// raised and silence every later event on this thread.
			outer = leave();
		}
		if (!outer)
			return true;
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
		return true;
	}

	public void addElement(Object obj) {
		add(obj);
	}

	public void add(int index, Object obj) {
		insertElementAt(obj, index);
	}

	public void insertElementAt(Object obj, int index) {
		boolean outer;
		enter();
		try {
			super.insertElementAt(obj, index);
		} finally {
			outer = leave();
		}
		if (!outer)
			return;
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	public boolean addAll(Collection c) {
		int start, end;
		boolean outer;
		enter();
		try {
			synchronized (this) {
				// Example: 3 elements plus 2 gives start 3, end 4; an empty collection gives end
				// 2, no event and false.
				start = size();
				super.addAll(c);
				end = size() - 1;
			}
		} finally {
			outer = leave();
		}
		if (!outer)
			return c.size() > 0;
		if (end >= start)
			fire(ListDataEvent.INTERVAL_ADDED, start, end);
		return end >= start;
	}

	public boolean addAll(int index, Collection c) {
		int n = c.size();
		boolean outer;
		enter();
		try {
			super.addAll(index, c);
		} finally {
			outer = leave();
		}
		if (!outer)
			return n > 0;
		if (n > 0)
			fire(ListDataEvent.INTERVAL_ADDED, index, index + n - 1);
		return n > 0;
	}

	// ------------------------------------------------------------ replacing

	public Object set(int index, Object obj) {
		Object old;
		boolean outer;
		enter();
		try {
			old = super.set(index, obj);
		} finally {
			outer = leave();
		}
		if (!outer)
			return old;
		fire(ListDataEvent.CONTENTS_CHANGED, index, index);
		return old;
	}

	public void setElementAt(Object obj, int index) {
		boolean outer;
		enter();
		try {
			super.setElementAt(obj, index);
		} finally {
			outer = leave();
		}
		if (!outer)
			return;
		fire(ListDataEvent.CONTENTS_CHANGED, index, index);
	}

	// ------------------------------------------------------------ removing

	public Object remove(int index) {
		Object old;
		boolean outer;
		enter();
		try {
			old = super.remove(index);
		} finally {
			outer = leave();
		}
		if (!outer)
			return old;
		fire(ListDataEvent.INTERVAL_REMOVED, index, index);
		return old;
	}

	public void removeElementAt(int index) {
		remove(index);
	}

	public boolean remove(Object obj) {
		int index;
		// indexOf() and remove() share one lock so the index stays valid; the event from
		// remove(int) fires while this lock is held.
		synchronized (this) {
			index = indexOf(obj);
			if (index == -1)
				return false;
			remove(index);
		}
		return true;
	}

	public boolean removeElement(Object obj) {
		return remove(obj);
	}

	public void clear() {
		removeAllElements();
	}

	public void removeAllElements() {
		int n;
		boolean outer;
		enter();
		try {
			synchronized (this) {
				n = size();
				super.removeAllElements();
			}
		} finally {
			outer = leave();
		}
		if (!outer)
			return;
		// Clearing an empty vector fires nothing.
		if (n > 0)
			fire(ListDataEvent.INTERVAL_REMOVED, 0, n - 1);
	}

	/**
	 * Replaces all the elements with those of a collection, in its order, and tells the
	 * listeners once.
	 */
	public void replaceAll(Collection c) {
		int oldSize, newSize;
		boolean outer;
		enter();
		try {
			synchronized (this) {
				// Copied before clearing, so the collection may be this vector itself.
				Object[] copy = c.toArray();
				oldSize = size();
				super.removeAllElements();
				for (int a = 0; a < copy.length; a++)
					super.add(copy[a]);
				newSize = size();
			}
		} finally {
			outer = leave();
		}
		if (!outer)
			return;
		// Example: 5 elements replaced by 3 report removed 3 to 4, then changed 0 to 2; 2 replaced
		// by 4 report added 2 to 3, then changed 0 to 1.
		if (oldSize > newSize)
			fire(ListDataEvent.INTERVAL_REMOVED, newSize, oldSize - 1);
		else if (newSize > oldSize)
			fire(ListDataEvent.INTERVAL_ADDED, oldSize, newSize - 1);
		if (Math.min(oldSize, newSize) > 0)
			fire(ListDataEvent.CONTENTS_CHANGED, 0, Math.min(oldSize, newSize) - 1);
	}

	// ------------------------------------------------------------ moving

	/** Moves an element one place toward the end; false if it is already last. */
	public boolean moveUp(Object obj) {
		return moveUp(new Object[] { obj });
	}

	/** Moves an element one place toward the start; false if it is already first. */
	public boolean moveDown(Object obj) {
		return moveDown(new Object[] { obj });
	}

	/** Returns the indices of the elements, in increasing order. */
	private int[] indicesOf(Object[] objs) {
		// Throws before anything moves if any object is missing; an object equal to an earlier
		// element finds that element's index.
		int[] i = new int[objs.length];
		for (int a = 0; a < objs.length; a++) {
			i[a] = indexOf(objs[a]);
			if (i[a] == -1)
				throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		}
		java.util.Arrays.sort(i);
		return i;
	}

	/**
	 * Moves each element one place toward the end, unless the place above it holds a
	 * moved element that could not move: a block of elements moves as one.
	 *
	 * @return whether anything moved
	 */
	public boolean moveUp(Object[] objs) {
		int lo = -1, hi = -1;
		synchronized (this) {
			int[] indices = indicesOf(objs);
			int limit = size() - 1;
			// Works from the top down so a block moves as one. Size 5, indices 1 and 2: both rise,
			// and the element at 3 drops to 1; the event covers 1 to 3.
			for (int a = indices.length - 1; a >= 0; a--) {
				int i = indices[a];
				if (i < limit) {
					Object o = super.get(i);
					super.set(i, super.get(i + 1));
					super.set(i + 1, o);
					if (hi == -1)
						hi = i + 1;
					lo = i;
					limit = i + 1 - 1;
				} else {
					// An element that cannot rise blocks the one just below it: in size 5, indices
					// 3 and 4 both stay.
					limit = i - 1;
				}
			}
		}
		if (lo == -1)
			return false;
		fire(ListDataEvent.CONTENTS_CHANGED, lo, hi);
		return true;
	}

	/**
	 * Moves each element one place toward the start, unless the place below it holds a
	 * moved element that could not move.
	 *
	 * @return whether anything moved
	 */
	public boolean moveDown(Object[] objs) {
		int lo = -1, hi = -1;
		synchronized (this) {
			int[] indices = indicesOf(objs);
			int limit = 0;
			// Mirror of moveUp(), from the bottom up; an element at 0, or just above a blocked
			// one, stays.
			for (int a = 0; a < indices.length; a++) {
				int i = indices[a];
				if (i > limit) {
					Object o = super.get(i);
					super.set(i, super.get(i - 1));
					super.set(i - 1, o);
					if (lo == -1)
						lo = i - 1;
					hi = i;
					limit = i;
				} else {
					limit = i + 1;
				}
			}
		}
		if (lo == -1)
			return false;
		fire(ListDataEvent.CONTENTS_CHANGED, lo, hi);
		return true;
	}

	/** Moves the elements to the end, keeping their order. */
	public boolean toFront(Object[] objs) {
		return toIndex(objs, -1);
	}

	/** Moves the elements to the start, keeping their order. */
	public boolean toBack(Object[] objs) {
		return toIndex(objs, 0);
	}

	/**
	 * Moves the elements so that the first of them is at the given index of the vector as it
	 * was before the move (elements before that index that move make it shift back),
	 * keeping their order.
	 *
	 * @param index the index, or -1 for the end
	 * @return whether anything moved
	 */
	public boolean toIndex(Object[] objs, int index) {
		boolean changed;
		synchronized (this) {
			int[] indices = indicesOf(objs);
			Object[] before = toArray();
			Object[] moved = new Object[indices.length];
			int target = index == -1 ? size() : index;
			int shift = 0;
			for (int a = indices.length - 1; a >= 0; a--) {
				// Removed from the highest index down so the lower indices stay valid.
				moved[a] = super.remove(indices[a]);
				if (indices[a] < target)
					shift++;
			}
			// Example: [A,B,C,D,E] moving B and D to 4: shift 2, target 2, result [A,C,B,D,E]. -1
			// becomes the size, which lands at the end; the target is kept within 0 to size.
			target = Math.max(0, Math.min(size(), target - shift));
			for (int a = 0; a < moved.length; a++)
				super.insertElementAt(moved[a], target + a);
			// Already in place counts as no change and fires nothing; otherwise the whole vector
			// is reported, after the lock is released.
			changed = !java.util.Arrays.equals(before, toArray());
		}
		if (changed)
			fire(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
		return changed;
	}
}
