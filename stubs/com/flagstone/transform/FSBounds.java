/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

/** A rectangle in twips (1/20 pixel): its minimum and maximum corners. */
public class FSBounds {
	final Bounds bounds;

	public FSBounds(int minX, int minY, int maxX, int maxY) {
		bounds = new Bounds(minX, minY, maxX, maxY);
	}

	FSBounds(Bounds b) {
		bounds = b;
	}
}
