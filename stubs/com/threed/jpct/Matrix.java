/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

/** A 3x3 rotation matrix. */
public class Matrix {
	/**
	 * Only 3x3 here; jPCT's Matrix is 4x4 and can hold a translation too.
	 */
	float[][] m = new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	public Matrix() {
	}

	public Matrix(Matrix o) {
		for (int r = 0; r < 3; r++)
			m[r] = (float[]) o.m[r].clone();
	}

	SimpleVector apply(SimpleVector v) {
		return new SimpleVector(m[0][0] * v.x + m[0][1] * v.y + m[0][2] * v.z, m[1][0] * v.x + m[1][1] * v.y + m[1][2]
				* v.z, m[2][0] * v.x + m[2][1] * v.y + m[2][2] * v.z);
	}

	/** this = r * this: the rotation r after this one. */
	void preMultiply(float[][] r) {
		float[][] o = new float[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				o[i][j] = r[i][0] * m[0][j] + r[i][1] * m[1][j] + r[i][2] * m[2][j];
		m = o;
	}

	static float[][] rotation(int axis, float a) {
		float c = (float) Math.cos(a), s = (float) Math.sin(a);
		if (axis == 0)
			return new float[][] { { 1, 0, 0 }, { 0, c, -s }, { 0, s, c } };
		if (axis == 1)
			return new float[][] { { c, 0, s }, { 0, 1, 0 }, { -s, 0, c } };
		return new float[][] { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } };
	}
}
