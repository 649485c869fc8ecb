/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

/** The eye a world is seen through; it starts at the origin looking along +z, with +y down. */
public class Camera {
	SimpleVector position = new SimpleVector();

	SimpleVector forward = new SimpleVector(0, 0, 1);

	public SimpleVector getPosition() {
		return new SimpleVector(position);
	}

	public void setPosition(SimpleVector v) {
		position = new SimpleVector(v);
	}

	/** Turns the camera toward a point. */
	public void lookAt(SimpleVector target) {
		SimpleVector f = target.minus(position);
		if (f.length() > 0)
			forward = f.normalize();
	}

	/** Right, down and forward directions of the view. */
	SimpleVector[] basis() {
		SimpleVector down = new SimpleVector(0, 1, 0);
		SimpleVector right = down.cross(forward);
		if (right.length() < 1e-4)
			right = new SimpleVector(0, 0, 1).cross(forward);
		right = right.normalize();
		down = forward.cross(right).normalize();
		return new SimpleVector[] { right, down, forward };
	}
}
