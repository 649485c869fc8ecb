/*
 * Tests that WatchableVector reports each edit to its list data listeners once, with the index
 * range touched. It also tests that its block moves reorder items and report whether anything
 * moved.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class WatchableVectorTest {
	/**
	 * Builds a, b, c, d, e and records each event as text such as added 5-5.
	 */
	static WatchableVector make(Vector events) {
		WatchableVector v = new WatchableVector(Arrays.asList(new Object[] { "a", "b", "c", "d", "e" }));
		final Vector e = events;
		v.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent x) {
				e.add("added " + x.getIndex0() + "-" + x.getIndex1());
			}

			public void intervalRemoved(ListDataEvent x) {
				e.add("removed " + x.getIndex0() + "-" + x.getIndex1());
			}

			public void contentsChanged(ListDataEvent x) {
				e.add("changed " + x.getIndex0() + "-" + x.getIndex1());
			}
		});
		return v;
	}

	@Test
	public void changesAreToldOnceEach() {
		Vector events = new Vector();
		WatchableVector v = make(events);
		v.add("f");
		v.add(0, "z");
		// After f is appended and z put in front, c sits at index 3 of z a b c d e f.
		v.remove("c");
		v.set(0, "y");
		// The six remaining items, y a b d e f, are reported as one removed range, 0-5.
		v.clear();
		assertEquals(Arrays.asList(new Object[] { "added 5-5", "added 0-0", "removed 3-3", "changed 0-0",
			"removed 0-5" }), events);
	}

	@Test
	public void blocksMoveTogetherAndStopAtTheEnds() {
		Vector events = new Vector();
		WatchableVector v = make(events);
		// Up means toward the end; d and e are already last, so only b moves, past c.
		assertTrue(v.moveUp(new Object[] { "d", "e", "b" }));
		assertEquals(Arrays.asList(new Object[] { "a", "c", "b", "d", "e" }), v);
		// e is last, so nothing moves and false comes back.
		assertFalse(v.moveUp("e"));
		// Down means toward the start; a is already first, and b moves back before c.
		assertTrue(v.moveDown(new Object[] { "a", "b" }));
		assertEquals(Arrays.asList(new Object[] { "a", "b", "c", "d", "e" }), v);
		// toFront moves the items to the end in their existing order, so a stays before b even
		// though b is given first.
		assertTrue(v.toFront(new Object[] { "b", "a" }));
		assertEquals(Arrays.asList(new Object[] { "c", "d", "e", "a", "b" }), v);
		// toIndex puts a at index 1, giving c a d e b.
		assertTrue(v.toIndex(new Object[] { "a" }, 1));
		assertEquals(Arrays.asList(new Object[] { "c", "a", "d", "e", "b" }), v);
		// c is already first, so toBack changes nothing and returns false.
		assertFalse(v.toBack(new Object[] { "c" }));
		// One event for each of the four calls that moved something; calls that moved nothing add
		// none.
		assertEquals(4, events.size());
	}
}
