/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

/** The lighting of a world. */
public class Lights {
	/** How much brighter than its texture a fully lit surface may get, 0 to 255. */
	int overbright = 0;

	public void setOverbrightLighting(int value) {
		overbright = Math.max(0, Math.min(255, value));
	}
}
