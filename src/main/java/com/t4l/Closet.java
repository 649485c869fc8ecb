package com.t4l;

import java.util.Arrays;
import java.util.Vector;

/**
 * A pool of scratch <code>int</code> arrays, so that filters working on large images do
 * not make a new array for every pass. An array borrowed with <code>getIntArray()</code>
 * may be longer than asked; it should be handed back with <code>putIntArray()</code>.
 */
public class Closet {
	/** How long, in milliseconds, an array handed back is kept by default. */
	public static final long DEFAULT_KEEP_TIME = 10000;

	/** The most arrays kept at a time. */
	private static final int MAX_ARRAYS = 8;

	/**
	 * Parallel to expiries: entry i of each describes the same array. Every change touches both
	 * lists under the lock on arrays.
	 */
	private static final Vector arrays = new Vector();

	private static final Vector expiries = new Vector();

	/** Returns an array of at least <code>size</code> ints; its contents are undefined. */
	public static int[] getIntArray(int size) {
		return getIntArray(size, false);
	}

	/**
	 * Returns an array of at least <code>size</code> ints.
	 *
	 * @param clear whether the first <code>size</code> ints must be zero
	 */
	public static int[] getIntArray(int size, boolean clear) {
		int[] found = null;
		synchronized (arrays) {
			dropExpired();
			int best = -1;
			for (int a = 0; a < arrays.size(); a++) {
				int[] c = (int[]) arrays.get(a);
				// Takes the shortest array that fits, so long arrays stay free for large requests.
				// With lengths 100, 500 and 300, a request for 200 gets the 300.
				if (c.length >= size && (best == -1 || c.length < ((int[]) arrays.get(best)).length))
					best = a;
			}
			if (best != -1) {
				found = (int[]) arrays.remove(best);
				expiries.remove(best);
			}
		}
		// Nothing fits, so a new array of exactly size is made. It starts zeroed, so clear has
		// nothing to do.
		if (found == null)
			return new int[size];
		if (clear)
			Arrays.fill(found, 0, size, 0);
		return found;
	}

	/** Hands an array back to the pool, to be kept for the default time. */
	public static void putIntArray(int[] array) {
		putIntArray(array, DEFAULT_KEEP_TIME);
	}

	/**
	 * Hands an array back to the pool.
	 *
	 * @param keepTime how long to keep the array, in milliseconds
	 */
	public static void putIntArray(int[] array, long keepTime) {
		if (array == null)
			return;
		synchronized (arrays) {
			dropExpired();
			for (int a = 0; a < arrays.size(); a++) {
				// An array already in the pool is not added again and keeps its old expiry, so it
				// can never be lent to two callers at once.
				if (arrays.get(a) == array)
					return;
			}
			// Arrays are appended, so index 0 is the one handed back longest ago and goes first.
			if (arrays.size() >= MAX_ARRAYS) {
				arrays.remove(0);
				expiries.remove(0);
			}
			arrays.add(array);
			expiries.add(new Long(System.currentTimeMillis() + keepTime));
		}
	}

	private static void dropExpired() {
		long now = System.currentTimeMillis();
		// Goes backwards so that removing an entry does not shift the entries still to be checked.
		for (int a = arrays.size() - 1; a >= 0; a--) {
			if (((Long) expiries.get(a)).longValue() < now) {
				arrays.remove(a);
				expiries.remove(a);
			}
		}
	}
}
