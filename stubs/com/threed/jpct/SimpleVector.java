/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

/** A point or direction in 3D. */
public class SimpleVector {
	public float x, y, z;

	public SimpleVector() {
	}

	public SimpleVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SimpleVector(SimpleVector v) {
		this(v.x, v.y, v.z);
	}

	/** Adds another vector to this one. */
	public void add(SimpleVector v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	SimpleVector minus(SimpleVector v) {
		return new SimpleVector(x - v.x, y - v.y, z - v.z);
	}

	float dot(SimpleVector v) {
		return x * v.x + y * v.y + z * v.z;
	}

	SimpleVector cross(SimpleVector v) {
		return new SimpleVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	SimpleVector normalize() {
		float l = length();
		return l == 0 ? new SimpleVector(this) : new SimpleVector(x / l, y / l, z / l);
	}

	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
