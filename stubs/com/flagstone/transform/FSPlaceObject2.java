/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

/** Places a defined object on the display list at a depth (layer) and a location in twips. */
public class FSPlaceObject2 extends FSMovieObject {
	public FSPlaceObject2(int identifier, int depth, int x, int y) {
		super(Place2.show(identifier, depth, x, y));
	}
}
