package com.t4l.awt;

import java.io.Serializable;

/**
 * The tangents at one point of a path: (dx1,dy1) arrives at the point and
 * (dx2,dy2) leaves it. A segment between two points is a cubic curve whose
 * control points lie a third of the way along these tangents; zero tangents
 * give a straight line.
 */
public class Joint implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public float dx1, dy1, dx2, dy2;

	/** A corner: no tangents. */
	public Joint() {
	}

	public Joint(float dx1, float dy1, float dx2, float dy2) {
		this.dx1 = dx1;
		this.dy1 = dy1;
		this.dx2 = dx2;
		this.dy2 = dy2;
	}

	public Joint(Joint j) {
		this(j.dx1, j.dy1, j.dx2, j.dy2);
	}

	/**
	 * Copies through the copy constructor; Object.clone is not called.
	 */
	public Object clone() {
		return new Joint(this);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint))
			return false;
		Joint j = (Joint) obj;
		return j.dx1 == dx1 && j.dy1 == dy1 && j.dx2 == dx2 && j.dy2 == dy2;
	}

	public int hashCode() {
		// The different multipliers usually make swapped tangent values hash differently.
		return Float.floatToIntBits(dx1) ^ Float.floatToIntBits(dy1) * 3 ^ Float.floatToIntBits(dx2) * 7
				^ Float.floatToIntBits(dy2) * 11;
	}
}
