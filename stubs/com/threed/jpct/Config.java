/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

/** Settings of the renderer. */
public class Config {
	/** The most triangles drawn in one frame. */
	public static int maxPolysVisible = 4096;

	/** Whether lights get weaker with distance. */
	public static boolean fadeoutLight = true;

	/** The light that reaches every surface, 0 to 1. */
	static float ambient = 0.3f;

	/** Settings for open scenes: a brighter ambient light. */
	public static void tuneForOutdoor() {
		ambient = 0.4f;
	}
}
