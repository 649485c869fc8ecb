/*
 * Stand-in for com.apple.cocoa.foundation.NSArray of the Cocoa-Java bridge (Mac OS X up to
 * 10.4, not served anywhere). Only the members the project calls: count() and objectAtIndex(int).
 * A plain immutable list.
 */
package com.apple.cocoa.foundation;

public class NSArray {
	private final Object[] objects;

	public NSArray(Object[] objects) {
		this.objects = (Object[]) objects.clone();
	}

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int index) {
		return objects[index];
	}
}
