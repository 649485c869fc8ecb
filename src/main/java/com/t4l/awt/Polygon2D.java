/*
 * Polygon2D keeps a list of vertices and answers every hit test and path request by building a new
 * closed, even-odd GeneralPath from them on each call. Float stores the vertices in parallel float
 * arrays that double in size when full; only the first npoints entries count. append flattens
 * another shape's outline and adds its points as vertices. Bounds are computed from the vertices
 * directly, without building a path.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A closed polygon with fractional vertices.
 */
public abstract class Polygon2D implements Shape, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/** A polygon that stores its vertices as floats. */
	public static class Float extends Polygon2D {
		private static final long serialVersionUID = 1L;

		/**
		 * The number of valid entries in xpoints and ypoints; the arrays may be longer, and
		 * entries past this count are ignored.
		 */
		public int npoints = 0;

		public float[] xpoints = new float[4];

		public float[] ypoints = new float[4];

		public Float() {
		}

		public void addPoint(double x, double y) {
			// The arrays double when full: starting at 4, the fifth point grows them to 8.
			if (npoints == xpoints.length) {
				float[] nx = new float[npoints * 2];
				float[] ny = new float[npoints * 2];
				System.arraycopy(xpoints, 0, nx, 0, npoints);
				System.arraycopy(ypoints, 0, ny, 0, npoints);
				xpoints = nx;
				ypoints = ny;
			}
			xpoints[npoints] = (float) x;
			ypoints[npoints] = (float) y;
			npoints++;
		}

		/**
		 * Only the count is cleared; the arrays keep their size and old values, which later points
		 * overwrite.
		 */
		public void reset() {
			npoints = 0;
		}

		public int getPointCount() {
			return npoints;
		}

		public Point2D getPoint(int i) {
			return new Point2D.Float(xpoints[i], ypoints[i]);
		}

		public Object clone() {
			Polygon2D.Float p = new Polygon2D.Float();
			p.npoints = npoints;
			// The whole arrays are copied, spare room included, so later changes to either polygon
			// don't reach the other.
			p.xpoints = (float[]) xpoints.clone();
			p.ypoints = (float[]) ypoints.clone();
			return p;
		}
	}

	/** Adds a vertex. */
	public abstract void addPoint(double x, double y);

	/** Removes all the vertices. */
	public abstract void reset();

	public abstract int getPointCount();

	public abstract Point2D getPoint(int i);

	public abstract Object clone();

	/**
	 * Adds the vertices of a shape's outline (curves are flattened): a rectangle
	 * adds its four corners.
	 */
	public void append(Shape s) {
		// A flatness of 0.5 turns curves into line segments; close segments add no vertex, and
		// separate subpaths are joined into one vertex list.
		PathIterator i = s.getPathIterator(null, 0.5);
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
				addPoint(c[0], c[1]);
			i.next();
		}
	}

	private GeneralPath toPath() {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		int n = getPointCount();
		for (int a = 0; a < n; a++) {
			Point2D pt = getPoint(a);
			if (a == 0)
				p.moveTo((float) pt.getX(), (float) pt.getY());
			else
				p.lineTo((float) pt.getX(), (float) pt.getY());
		}
		// With no vertices the path stays empty, so contains and intersects return false.
		if (n > 0)
			p.closePath();
		return p;
	}

	public Rectangle getBounds() {
		return getBounds2D().getBounds();
	}

	public Rectangle2D getBounds2D() {
		int n = getPointCount();
		if (n == 0)
			return new Rectangle2D.Float();
		Point2D p = getPoint(0);
		// Starts as a zero-size box at the first vertex and grows to take in each other one: (1,2)
		// and (4,0) give x 1, y 0, width 3, height 2.
		Rectangle2D r = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
		for (int a = 1; a < n; a++)
			r.add(getPoint(a));
		return r;
	}

	public boolean contains(double x, double y) {
		return toPath().contains(x, y);
	}

	public boolean contains(Point2D p) {
		return contains(p.getX(), p.getY());
	}

	public boolean intersects(double x, double y, double w, double h) {
		return toPath().intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public boolean contains(double x, double y, double w, double h) {
		return toPath().contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return toPath().getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return toPath().getPathIterator(at, flatness);
	}
}
