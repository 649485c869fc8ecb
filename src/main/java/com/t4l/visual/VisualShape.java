/*
 * Stores a vector shape as parallel per-path arrays of x, y, joint and closed flag, and mirrors
 * them into a text value under PATH_KEY, which is what gets saved, copied and compared. Readers
 * call readPath first. It reparses that text only when it differs from the last text written or
 * read. Point editors return at once when locked; otherwise they change the arrays and end with
 * writePath. setPath turns any AWT Shape into points with tangents. Fill and stroke settings live
 * as key values, and their getters supply defaults when a key is unset.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Joint;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A vector shape: one or more paths of points, each point with a joint (the tangents of the
 * curve coming in and going out), filled and/or stroked.
 * <P>
 * Between points a and b the curve is a cubic with control points
 * <code>a + joint(a).out/3</code> and <code>b - joint(b).in/3</code>; zero tangents give a
 * straight line.
 */
public class VisualShape extends VisualMember implements Fillable, HasOptionalFill,
		Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PATH_KEY = "path";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke active";
	public static final String STROKE_WIDTH_KEY = "stroke width";

	/** Per path: the x and y of each point, and its joint. */
	transient float[][] xpoints = new float[0][];
	transient float[][] ypoints = new float[0][];
	transient Joint[][] joints = new Joint[0][];
	/**
	 * The four arrays always have the same outer length, and within a path the x, y and joint
	 * arrays have the same length. They are transient because the PATH_KEY text carries them
	 * through serialization.
	 */
	transient boolean[] closed = new boolean[0];

	protected VisualShape() {
		super();
	}

	/** A shape with the outline of s, filled black, without stroke. */
	public VisualShape(Shape s) {
		super();
		setPath(s);
		setFill(Color.black);
		setFillActive(true);
		setStrokeActive(false);
	}

	public VisualShape(VisualShape s) {
		super();
		assign(s);
	}

	public VisualShape(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		// The cancellation check comes before loadKeys, so a cancelled load stops before any
		// values are read.
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
	}

	public String getXMLObjectType() {
		return "shape";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public Object clone() {
		// A copy is built through the copy constructor, so the new shape reparses the copied
		// PATH_KEY instead of sharing arrays.
		return new VisualShape(this);
	}

	// ---------------------------------------------------------------
	// Points
	// ---------------------------------------------------------------

	public int getPathCount() {
		// readPath must run first: the arrays may be stale after loadKeys or assign, or empty
		// after deserialization.
		readPath();
		return xpoints.length;
	}

	public int getPointCount(int path) {
		readPath();
		return xpoints[path].length;
	}

	public boolean isPathClosed(int path) {
		readPath();
		return closed[path];
	}

	/**
	 * A given dest is filled and returned; otherwise a new Point2D.Float is made, so values carry
	 * float precision.
	 */
	public Point2D getPoint(int path, int index, Point2D dest) {
		readPath();
		if (dest == null)
			dest = new Point2D.Float();
		dest.setLocation(xpoints[path][index], ypoints[path][index]);
		return dest;
	}

	/** Moves a point; ignored when locked. */
	public void setPoint(int path, int index, double x, double y) {
		if (isLocked())
			return;
		readPath();
		xpoints[path][index] = (float) x;
		ypoints[path][index] = (float) y;
		writePath();
	}

	public Joint getJoint(int path, int index) {
		readPath();
		return new Joint(joints[path][index]);
	}

	public void setJoint(int path, int index, Joint j) {
		if (isLocked())
			return;
		readPath();
		joints[path][index] = new Joint(j);
		writePath();
	}

	/** Inserts a point (with a straight joint) in a path; ignored when locked. */
	public void insertPoint(int path, int index, double x, double y) {
		if (isLocked())
			return;
		readPath();
		// index may run from 0 to n, and n appends; k advances only on copied points. Example:
		// n=3, index 1 gives x0, new, x1, x2. Any other index makes the copy read past the old
		// array and throw.
		int n = xpoints[path].length;
		float[] nx = new float[n + 1], ny = new float[n + 1];
		Joint[] nj = new Joint[n + 1];
		for (int i = 0, k = 0; i <= n; i++) {
			if (i == index) {
				nx[i] = (float) x;
				ny[i] = (float) y;
				nj[i] = new Joint();
			} else {
				nx[i] = xpoints[path][k];
				ny[i] = ypoints[path][k];
				nj[i] = joints[path][k];
				k++;
			}
		}
		xpoints[path] = nx;
		ypoints[path] = ny;
		joints[path] = nj;
		writePath();
	}

	/** Removes a point; ignored when locked. */
	public void removePoint(int path, int index) {
		if (isLocked())
			return;
		readPath();
		// The path must have a point at index. Removing the only point leaves an empty path, which
		// writePath writes as just its keyword.
		int n = xpoints[path].length;
		float[] nx = new float[n - 1], ny = new float[n - 1];
		Joint[] nj = new Joint[n - 1];
		for (int i = 0, k = 0; i < n; i++) {
			if (i == index)
				continue;
			nx[k] = xpoints[path][i];
			ny[k] = ypoints[path][i];
			nj[k] = joints[path][i];
			k++;
		}
		xpoints[path] = nx;
		ypoints[path] = ny;
		joints[path] = nj;
		writePath();
	}

	/** Replaces the paths by the outline of a shape. Ignored when locked. */
	public void setPath(Shape s) {
		if (isLocked())
			return;
		Vector px = new Vector(), py = new Vector(), pj = new Vector(), pc = new Vector();
		Vector x = null, y = null, j = null;
		// Segments are read untransformed. x, y and j collect the current path's points, and px,
		// py, pj and pc collect finished paths.
		PathIterator i = s.getPathIterator(null);
		float[] c = new float[6];
		float lastX = 0, lastY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				// A move ends the current path as open.
				endPath(px, py, pj, pc, x, y, j, false);
				x = new Vector();
				y = new Vector();
				j = new Vector();
				addPoint(x, y, j, c[0], c[1]);
				lastX = c[0];
				lastY = c[1];
			} else if (type == PathIterator.SEG_CLOSE) {
				// A close ends the path as closed. Clearing x makes a following drawing segment
				// start a new path at lastX, lastY.
				endPath(px, py, pj, pc, x, y, j, true);
				x = null;
			} else {
				if (x == null) {
					x = new Vector();
					y = new Vector();
					j = new Vector();
					addPoint(x, y, j, lastX, lastY);
				}
				// Every segment becomes a cubic from a to b with control points c1 and c2.
				float ax = lastX, ay = lastY, c1x, c1y, c2x, c2y, bx, by;
				if (type == PathIterator.SEG_LINETO) {
					bx = c[0];
					by = c[1];
					// Control points on the endpoints give zero tangents below, so a line stays
					// straight.
					c1x = ax;
					c1y = ay;
					c2x = bx;
					c2y = by;
				} else if (type == PathIterator.SEG_QUADTO) {
					bx = c[2];
					by = c[3];
					// A quadratic is raised to a cubic with c1 = a + 2/3(q - a) and c2 = b + 2/3(q
					// - b). Example: a=(0,0), q=(3,0), b=(3,3) gives c1=(2,0) and c2=(3,1).
					c1x = ax + 2f / 3f * (c[0] - ax);
					c1y = ay + 2f / 3f * (c[1] - ay);
					c2x = bx + 2f / 3f * (c[0] - bx);
					c2y = by + 2f / 3f * (c[1] - by);
				} else {
					c1x = c[0];
					c1y = c[1];
					c2x = c[2];
					c2y = c[3];
					bx = c[4];
					by = c[5];
				}
				// Tangents are three times the control offsets, the inverse of the class rule a +
				// out/3. In the example, a gets out (6,0) and b gets in (0,6).
				Joint last = (Joint) j.lastElement();
				last.dx2 = 3 * (c1x - ax);
				last.dy2 = 3 * (c1y - ay);
				addPoint(x, y, j, bx, by);
				Joint next = (Joint) j.lastElement();
				next.dx1 = 3 * (bx - c2x);
				next.dy1 = 3 * (by - c2y);
				lastX = bx;
				lastY = by;
			}
			i.next();
		}
		// Flushes a path left open at the end; endPath ignores a null or empty one.
		endPath(px, py, pj, pc, x, y, j, false);
		int n = px.size();
		xpoints = new float[n][];
		ypoints = new float[n][];
		joints = new Joint[n][];
		closed = new boolean[n];
		for (int k = 0; k < n; k++) {
			xpoints[k] = toArray((Vector) px.get(k));
			ypoints[k] = toArray((Vector) py.get(k));
			joints[k] = (Joint[]) ((Vector) pj.get(k)).toArray(new Joint[0]);
			closed[k] = ((Boolean) pc.get(k)).booleanValue();
		}
		// writePath also records this text as read, so the next readPath skips parsing.
		writePath();
	}

	private static void addPoint(Vector x, Vector y, Vector j, float px, float py) {
		x.add(new Float(px));
		y.add(new Float(py));
		j.add(new Joint());
	}

	/**
	 * Ends a path. A closed path whose last point is its first drops the duplicate point, whose
	 * incoming tangent goes to the first point.
	 */
	private static void endPath(Vector px, Vector py, Vector pj, Vector pc, Vector x, Vector y,
			Vector j, boolean isClosed) {
		if (x == null || x.size() == 0)
			return;
		// Coordinates must match exactly as Float values. The first point takes the duplicate's
		// incoming tangent, so the closing curve keeps its shape.
		if (isClosed && x.size() > 1 && x.firstElement().equals(x.lastElement())
				&& y.firstElement().equals(y.lastElement())) {
			Joint last = (Joint) j.lastElement();
			Joint first = (Joint) j.firstElement();
			first.dx1 = last.dx1;
			first.dy1 = last.dy1;
			x.remove(x.size() - 1);
			y.remove(y.size() - 1);
			j.remove(j.size() - 1);
		}
		// A closed path reduced to one point is stored as open.
		if (x.size() == 1 && isClosed)
			isClosed = false;
		px.add(x);
		py.add(y);
		pj.add(j);
		pc.add(Boolean.valueOf(isClosed));
	}

	private static float[] toArray(Vector v) {
		float[] f = new float[v.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = ((Float) v.get(i)).floatValue();
		return f;
	}

	/** The text the paths are saved as: per path, "open" or "closed", then x y and the joint. */
	private transient String pathRead;

	/** Stores the points in the PATH_KEY value. */
	void writePath() {
		// Example output: "closed 0.0,0.0,0.0,0.0,6.0,0.0 3.0,3.0,0.0,6.0,0.0,0.0". Paths are
		// joined by ';', and each point is x,y,dx1,dy1,dx2,dy2.
		StringBuffer sb = new StringBuffer();
		for (int p = 0; p < xpoints.length; p++) {
			if (p > 0)
				sb.append(';');
			sb.append(closed[p] ? "closed" : "open");
			for (int i = 0; i < xpoints[p].length; i++) {
				Joint j = joints[p][i];
				sb.append(' ').append(xpoints[p][i]).append(',').append(ypoints[p][i])
						.append(',').append(j.dx1).append(',').append(j.dy1).append(',')
						.append(j.dx2).append(',').append(j.dy2);
			}
		}
		// pathRead is set before setValue, so readPath sees the same text and does not reparse it.
		pathRead = sb.toString();
		setValue(PATH_KEY, pathRead);
		invalidateShadow();
	}

	/** Reads the points from the PATH_KEY value, if it changed (by loading or assignment). */
	void readPath() {
		// An unset value reads as no paths.
		String s = (String) getValue(PATH_KEY);
		if (s == null)
			s = "";
		if (s.equals(pathRead))
			return;
		Vector paths = new Vector();
		StringTokenizer st = new StringTokenizer(s, ";");
		// Empty tokens between ';' are skipped by StringTokenizer, and trim drops spaces around a
		// separator.
		while (st.hasMoreTokens())
			paths.add(st.nextToken().trim());
		int n = paths.size();
		xpoints = new float[n][];
		ypoints = new float[n][];
		joints = new Joint[n][];
		closed = new boolean[n];
		for (int p = 0; p < n; p++) {
			StringTokenizer pt = new StringTokenizer((String) paths.get(p), " ");
			// Any keyword other than "closed" reads as open.
			closed[p] = pt.nextToken().equals("closed");
			// The count is taken after the keyword is consumed, so it is the number of points.
			int count = pt.countTokens();
			xpoints[p] = new float[count];
			ypoints[p] = new float[count];
			joints[p] = new Joint[count];
			for (int i = 0; i < count; i++) {
				// A point with fewer than six numbers throws before pathRead is updated, so a
				// later call parses again.
				StringTokenizer v = new StringTokenizer(pt.nextToken(), ",");
				xpoints[p][i] = Float.parseFloat(v.nextToken());
				ypoints[p][i] = Float.parseFloat(v.nextToken());
				joints[p][i] = new Joint(Float.parseFloat(v.nextToken()), Float.parseFloat(v
						.nextToken()), Float.parseFloat(v.nextToken()), Float.parseFloat(v
						.nextToken()));
			}
		}
		pathRead = s;
	}

	/** The untransformed outline. */
	public Shape getShape() {
		readPath();
		// Even-odd winding makes overlapping paths cut holes.
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		p.append(new VisualShapePathIterator(this), false);
		return p;
	}

	// ---------------------------------------------------------------
	// Fill and stroke
	// ---------------------------------------------------------------

	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		// An unset fill is black.
		return p == null ? Color.black : p;
	}

	public void setFill(Paint p) {
		if (isLocked())
			return;
		setValue(FILL_KEY, p);
	}

	public boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		// An unset flag means filled, while an unset stroke flag means no stroke.
		return b == null || b.booleanValue();
	}

	public void setFillActive(boolean b) {
		if (isLocked())
			return;
		setValue(FILL_ACTIVE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public boolean isStrokeActive() {
		Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
		return b != null && b.booleanValue();
	}

	public void setStrokeActive(boolean b) {
		if (isLocked())
			return;
		setValue(STROKE_ACTIVE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
		invalidateShadow();
	}

	public float getStrokeWidth() {
		Number n = (Number) getValue(STROKE_WIDTH_KEY);
		// An unset stroke width is 2.
		return n == null ? 2 : n.floatValue();
	}

	public BasicStroke getStroke() {
		return new BasicStroke(getStrokeWidth(), BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND);
	}

	/** The area the stroke covers, on the page. */
	public Shape getStrokedShape() {
		// The stroke is made before the transform, so its width scales with the member.
		Shape s = getStroke().createStrokedShape(getShape());
		return getTransform().createTransformedShape(s);
	}

	// ---------------------------------------------------------------
	// Geometry and painting
	// ---------------------------------------------------------------

	public Shape getMemberOutline() {
		// A shape with a stroke and no fill uses the stroked area as its outline, so its empty
		// interior is left out.
		if (isStrokeActive() && !isFillActive())
			return getStroke().createStrokedShape(getShape());
		return getShape();
	}

	public Rectangle2D getBounds(boolean applyTransform) {
		Shape s = getShape();
		Rectangle2D r;
		if (applyTransform)
			r = getTransform().createTransformedShape(s).getBounds2D();
		else
			r = s.getBounds2D();
		// Half the stroke width is added on each side, after any transform. Example: width 2 turns
		// 0,0,10,10 into -1,-1,12,12.
		if (isStrokeActive()) {
			double w = getStrokeWidth() / 2;
			r = new Rectangle2D.Double(r.getX() - w, r.getY() - w, r.getWidth() + 2 * w, r
					.getHeight()
					+ 2 * w);
		}
		return r;
	}

	/** Scales and moves the points so the untransformed bounds become r. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		Rectangle2D old = getShape().getBounds2D();
		// r includes the stroke, so half the width is removed first. This undoes getBounds(false).
		if (isStrokeActive()) {
			double w = getStrokeWidth() / 2;
			r = new Rectangle2D.Double(r.getX() + w, r.getY() + w, r.getWidth() - 2 * w, r
					.getHeight()
					- 2 * w);
		}
		// A zero extent keeps scale 1; a vertical line keeps zero width and avoids a division by
		// zero.
		double sx = old.getWidth() == 0 ? 1 : r.getWidth() / old.getWidth();
		double sy = old.getHeight() == 0 ? 1 : r.getHeight() / old.getHeight();
		// Moves old.x to 0, scales, then moves to r.x. Example: old 10,10,20,20 and r 0,0,40,40
		// map point (30,30) to (40,40).
		AffineTransform t = new AffineTransform();
		t.translate(r.getX(), r.getY());
		t.scale(sx, sy);
		t.translate(-old.getX(), -old.getY());
		transformPoints(t);
	}

	/** Applies a transform to the points themselves (and their tangents). */
	public void transformPoints(AffineTransform t) {
		if (isLocked())
			return;
		readPath();
		float[] pt = new float[2];
		for (int p = 0; p < xpoints.length; p++) {
			for (int i = 0; i < xpoints[p].length; i++) {
				pt[0] = xpoints[p][i];
				pt[1] = ypoints[p][i];
				t.transform(pt, 0, pt, 0, 1);
				xpoints[p][i] = pt[0];
				ypoints[p][i] = pt[1];
				Joint j = joints[p][i];
				double[] d = { j.dx1, j.dy1, j.dx2, j.dy2 };
				// Tangents are directions, so deltaTransform applies scale and rotation without
				// translation.
				t.deltaTransform(d, 0, d, 0, 2);
				j.dx1 = (float) d[0];
				j.dy1 = (float) d[1];
				j.dx2 = (float) d[2];
				j.dy2 = (float) d[3];
			}
		}
		writePath();
	}

	public void translateMember(double dx, double dy) {
		// Moves the points themselves, not the member transform.
		transformPoints(AffineTransform.getTranslateInstance(dx, dy));
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		Shape s = getShape();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The fill is painted before the stroke, so the stroke lies on top.
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(s);
		}
		if (isStrokeActive()) {
			g.setPaint(getStrokePaint());
			g.setStroke(getStroke());
			g.draw(s);
		}
	}

	// ---------------------------------------------------------------
	// Copying
	// ---------------------------------------------------------------

	public void assign(Object o) {
		// A null argument fails instanceof, and o.getClass() then throws NullPointerException.
		if (!(o instanceof VisualShape))
			throw new IllegalArgumentException("Was expecting a VisualShape, instead received a "
					+ o.getClass().getName());
		assignMember((VisualShape) o, false);
		// Clearing pathRead forces the next readPath to rebuild the arrays from the copied text.
		pathRead = null;
	}

	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		VisualShape s = (VisualShape) o;
		// The stored path text is compared, not the arrays. Getters with defaults make an unset
		// value equal an explicit default.
		return VisualMember.equal(getValue(PATH_KEY), s.getValue(PATH_KEY))
				&& isFillActive() == s.isFillActive() && getFill().equals(s.getFill())
				&& isStrokeActive() == s.isStrokeActive()
				&& getStrokePaint().equals(s.getStrokePaint())
				&& getStrokeWidth() == s.getStrokeWidth();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		// Field initializers do not run on deserialization, so the arrays are reset here. pathRead
		// is null, so the first readPath parses PATH_KEY.
		xpoints = new float[0][];
		ypoints = new float[0][];
		joints = new Joint[0][];
		closed = new boolean[0];
	}
}
