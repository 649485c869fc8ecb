/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.util.Vector;

/** Simple shapes, centered on the origin; scale is their radius (or half their side). */
public class Primitives {

	private static Object3D make(Vector v, Vector uv, Vector t) {
		float[][] vertices = (float[][]) v.toArray(new float[v.size()][]);
		float[][] uvs = (float[][]) uv.toArray(new float[uv.size()][]);
		int[][] triangles = (int[][]) t.toArray(new int[t.size()][]);
		Object3D o = new Object3D(vertices, uvs, triangles);
		return o;
	}

	private static int add(Vector v, Vector uv, float x, float y, float z, float u, float w) {
		v.add(new float[] { x, y, z });
		uv.add(new float[] { u, w });
		return v.size() - 1;
	}

	/** A square of quads x quads squares of side scale, in the x-y plane. */
	public static Object3D getPlane(int quads, float scale) {
		Vector v = new Vector(), uv = new Vector(), t = new Vector();
		float half = quads * scale / 2;
		for (int j = 0; j <= quads; j++)
			for (int i = 0; i <= quads; i++)
				add(v, uv, -half + i * scale, -half + j * scale, 0, (float) i / quads, (float) j / quads);
		for (int j = 0; j < quads; j++)
			for (int i = 0; i < quads; i++) {
				int a = j * (quads + 1) + i, b = a + 1, c = a + quads + 1, d = c + 1;
				t.add(new int[] { a, b, c });
				t.add(new int[] { b, d, c });
			}
		return make(v, uv, t);
	}

	/** A sphere of the given radius, made of faces x faces strips. */
	public static Object3D getSphere(int faces, float scale) {
		Vector v = new Vector(), uv = new Vector(), t = new Vector();
		int rings = Math.max(3, faces), segments = Math.max(3, faces);
		for (int r = 0; r <= rings; r++) {
			double phi = Math.PI * r / rings - Math.PI / 2;
			for (int s = 0; s <= segments; s++) {
				double theta = 2 * Math.PI * s / segments;
				add(v, uv, (float) (scale * Math.cos(phi) * Math.cos(theta)), (float) (scale * Math.sin(phi)),
						(float) (scale * Math.cos(phi) * Math.sin(theta)), (float) s / segments, (float) r / rings);
			}
		}
		for (int r = 0; r < rings; r++)
			for (int s = 0; s < segments; s++) {
				int a = r * (segments + 1) + s, b = a + 1, c = a + segments + 1, d = c + 1;
				t.add(new int[] { a, b, c });
				t.add(new int[] { b, d, c });
			}
		return make(v, uv, t);
	}

	/** A ring of points of radius r at height y, with a center point; returns the center's index. */
	private static int disc(Vector v, Vector uv, Vector t, int faces, float r, float y, int apex) {
		int first = v.size();
		for (int s = 0; s <= faces; s++) {
			double theta = 2 * Math.PI * s / faces;
			add(v, uv, (float) (r * Math.cos(theta)), y, (float) (r * Math.sin(theta)), (float) s / faces,
					y < 0 ? 1 : 0);
		}
		for (int s = 0; s < faces; s++)
			t.add(new int[] { first + s, first + s + 1, apex });
		return first;
	}

	/** A cone with its point up (at -y) and a round base. */
	public static Object3D getCone(int faces, float scale) {
		faces = Math.max(3, faces);
		Vector v = new Vector(), uv = new Vector(), t = new Vector();
		int apex = add(v, uv, 0, -scale, 0, 0.5f, 0);
		int base = add(v, uv, 0, scale, 0, 0.5f, 1);
		disc(v, uv, t, faces, scale, scale, apex);
		disc(v, uv, t, faces, scale, scale, base);
		return make(v, uv, t);
	}

	/** Two cones joined at their bases. */
	public static Object3D getDoubleCone(int faces, float scale) {
		faces = Math.max(3, faces);
		Vector v = new Vector(), uv = new Vector(), t = new Vector();
		int top = add(v, uv, 0, -scale, 0, 0.5f, 0);
		int bottom = add(v, uv, 0, scale, 0, 0.5f, 1);
		disc(v, uv, t, faces, scale, 0, top);
		disc(v, uv, t, faces, scale, 0, bottom);
		return make(v, uv, t);
	}

	/** A pyramid with a square base. */
	public static Object3D getPyramide(float scale) {
		return getCone(4, scale);
	}

	/** A cylinder of the given radius, twice as tall. */
	public static Object3D getCylinder(int faces, float scale) {
		faces = Math.max(3, faces);
		Vector v = new Vector(), uv = new Vector(), t = new Vector();
		int top = add(v, uv, 0, -scale, 0, 0.5f, 0);
		int bottom = add(v, uv, 0, scale, 0, 0.5f, 1);
		int a = disc(v, uv, t, faces, scale, -scale, top);
		int b = disc(v, uv, t, faces, scale, scale, bottom);
		for (int s = 0; s < faces; s++) {
			t.add(new int[] { a + s, a + s + 1, b + s });
			t.add(new int[] { a + s + 1, b + s + 1, b + s });
		}
		return make(v, uv, t);
	}
}
