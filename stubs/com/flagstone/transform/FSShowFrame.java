/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

/** Shows the display list as the next frame. */
public class FSShowFrame extends FSMovieObject {
	public FSShowFrame() {
		super(ShowFrame.getInstance());
	}
}
