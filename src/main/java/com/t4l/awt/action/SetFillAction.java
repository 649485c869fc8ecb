package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * An undoable change to the fill of Fillable objects: a new paint, or one
 * property of their fill. A fill is a Color, a texture or a gradient (a
 * LinearGradientPaint or RadialGradientPaint) whose colors can be changed one
 * by one.
 */
public class SetFillAction extends Action {

	/** Property: whether the gradient is circular (boolean). */
	public static final int CIRCULAR = 0;

	/** Property: whether the gradient repeats beyond its ends (boolean). */
	public static final int CYCLIC = 1;

	/** Property: the type of fill (int): SOLID, LINEAR or RADIAL. */
	public static final int TYPE = 2;

	/** Property: whether the fill is shown at all (boolean), for HasOptionalFill objects. */
	public static final int ACTIVE = 4;

	/** Property: the number of colors of the gradient (int). */
	public static final int NUMBER_OF_COLORS = 5;

	public static final int SOLID = 0, LINEAR = 1, RADIAL = 2;

	/**
	 * These negative values cannot clash with the public property numbers.
	 */
	static final int SET_PAINT = -1, SET_COLOR = -2, SET_OPACITY = -3;

	final int property;

	Paint newPaint;

	int intValue;

	boolean booleanValue;

	float floatValue;

	Color colorValue;

	Object eventKey;

	/** The fills (and active states) before the action, by index of the changed objects. */
	Paint[] oldFills;

	Boolean[] oldActive;

	/** Gives every object the paint. */
	public SetFillAction(DocumentEditor docEditor, Object[] objs, Paint fill, Object eventKey)
			throws LockedException {
		super(docEditor, isolateFillables(objs));
		this.property = SET_PAINT;
		this.newPaint = fill;
		this.eventKey = eventKey;
	}

	/** Changes the number of colors (NUMBER_OF_COLORS) or the type (TYPE) of the fills. */
	public SetFillAction(DocumentEditor docEditor, Object[] objs, int property, int value, Object eventKey)
			throws LockedException {
		super(docEditor, isolate(objs, property));
		this.property = property;
		this.intValue = value;
		this.eventKey = eventKey;
	}

	/** Sets CIRCULAR, CYCLIC or ACTIVE. */
	public SetFillAction(DocumentEditor docEditor, Object[] objs, int property, boolean value)
			throws LockedException {
		super(docEditor, isolate(objs, property));
		this.property = property;
		this.booleanValue = value;
	}

	/** Changes one color of the fills (index 0 is the first color). */
	public SetFillAction(DocumentEditor docEditor, Object[] objs, int colorIndex, Color color, Object eventKey)
			throws LockedException {
		super(docEditor, isolateFillables(objs));
		this.property = SET_COLOR;
		this.intValue = colorIndex;
		this.colorValue = color;
		this.eventKey = eventKey;
	}

	/** Changes the opacity, 0 to 1, of one color of the fills. */
	public SetFillAction(DocumentEditor docEditor, Object[] objs, int colorIndex, float opacity, Object eventKey)
			throws LockedException {
		super(docEditor, isolateFillables(objs));
		this.property = SET_OPACITY;
		this.intValue = colorIndex;
		this.floatValue = opacity;
		this.eventKey = eventKey;
	}

	/**
	 * ACTIVE needs HasOptionalFill objects; every other property needs Fillable ones.
	 */
	private static Object[] isolate(Object[] objs, int property) {
		if (property != ACTIVE)
			return isolateFillables(objs);
		Vector v = new Vector();
		for (int a = 0; objs != null && a < objs.length; a++)
			if (objs[a] instanceof HasOptionalFill)
				v.add(objs[a]);
		return v.toArray();
	}

	/** The Fillable objects among the given ones. */
	public static Fillable[] isolateFillables(Object[] objs) {
		Vector v = new Vector();
		for (int a = 0; objs != null && a < objs.length; a++)
			if (objs[a] instanceof Fillable)
				v.add(objs[a]);
		return (Fillable[]) v.toArray(new Fillable[v.size()]);
	}

	/**
	 * Asks the user for an image file and makes a texture of it. The texture
	 * starts at the upper-left corner of the bounds, so it lines up with the
	 * object.
	 * 
	 * @param start
	 *          the folder the dialog starts in, or null for the folder of the
	 *          current texture.
	 * @param current
	 *          the current fill, or null.
	 * @param bounds
	 *          the object's bounds, or null.
	 * @return the texture, or null if the user cancelled or the file could not be
	 *         read.
	 */
	public static Paint getTexturePaint(File start, Paint current, Rectangle2D bounds, JFrame frame) {
		// With no folder given, the dialog opens where the current texture's file is.
		if (start == null && current instanceof CachingTexturePaint) {
			File f = ((CachingTexturePaint) current).getFile();
			if (f != null)
				start = f.getParentFile();
		}
		File file = MiscIO.openFileDialog(start, frame, ImageUtilities.getFilenameFilter(), null);
		if (file == null)
			return null;
		java.awt.image.BufferedImage bi = ImageUtilities.getBufferedImage(file, false);
		if (bi == null)
			return null;
		// The anchor is image-sized and sits at the bounds' upper-left, so one tile shows the
		// image at its own pixel size. Null bounds anchor it at (0,0).
		Rectangle2D anchor = new Rectangle2D.Double(bounds == null ? 0 : bounds.getX(), bounds == null ? 0 : bounds
				.getY(), bi.getWidth(), bi.getHeight());
		return new CachingTexturePaint(file, anchor);
	}

	protected void doWork() throws Exception {
		Object[] objs = getChangedObjects();
		// Old values are recorded on the first run only, so a redo works from the same starting
		// fills as the first run.
		boolean first = oldFills == null;
		if (first) {
			oldFills = new Paint[objs.length];
			// Only oldActive is filled for ACTIVE; for every other property only oldFills is.
			oldActive = new Boolean[objs.length];
		}
		for (int a = 0; a < objs.length; a++) {
			if (property == ACTIVE) {
				HasOptionalFill h = (HasOptionalFill) objs[a];
				if (first)
					oldActive[a] = new Boolean(h.isFillActive());
				h.setFillActive(booleanValue);
				continue;
			}
			Fillable f = (Fillable) objs[a];
			if (first)
				oldFills[a] = f.getFill();
			// The change is made to the recorded fill, not the current one. After a merge that is
			// the fill before the gesture, so each step of a drag starts from the original.
			f.setFill(change(oldFills[a], objs[a]));
		}
	}

	protected void undoWork() throws Exception {
		Object[] objs = getChangedObjects();
		for (int a = 0; a < objs.length; a++) {
			if (property == ACTIVE)
				((HasOptionalFill) objs[a]).setFillActive(oldActive[a].booleanValue());
			else
				((Fillable) objs[a]).setFill(oldFills[a]);
		}
	}

	/**
	 * Changes made in one gesture (the same event key, other than "release")
	 * are undone together.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetFillAction e = (SetFillAction) earlierAction;
		// An action keyed "release" never joins the one before it.
		if (eventKey == null || "release".equals(eventKey) || !eventKey.equals(e.eventKey))
			return false;
		// A merge carries over only oldFills, so ACTIVE changes, which undo from oldActive, never
		// merge.
		if (e.property == ACTIVE || property == ACTIVE || e.oldFills == null)
			return false;
		// the earlier action's fills are the ones to go back to
		oldFills = e.oldFills;
		return true;
	}

	/** The fill after this action, given the fill before it. */
	Paint change(Paint p, Object obj) {
		switch (property) {
		case SET_PAINT:
			return newPaint;
		case SET_COLOR: {
			Color[] c = getColors(p);
			// An index past the end adds colors, repeating the last one: two colors and index 3
			// give [c0, c1, c1, new].
			if (intValue >= c.length)
				c = resize(c, intValue + 1);
			c[intValue] = colorValue;
			return make(p, c, obj);
		}
		case SET_OPACITY: {
			Color[] c = getColors(p);
			// An opacity for a color past the end leaves the fill unchanged.
			if (intValue >= c.length)
				return p;
			// The opacity is clamped to 0..1 and then scaled: 0.5 gives round(127.5) = 128.
			int alpha = Math.round(Math.max(0, Math.min(1, floatValue)) * 255);
			c[intValue] = new Color(c[intValue].getRed(), c[intValue].getGreen(), c[intValue].getBlue(), alpha);
			return make(p, c, obj);
		}
		case NUMBER_OF_COLORS:
			// At least one color is kept, and a single color comes back as a plain Color.
			return make(p, resize(getColors(p), Math.max(1, intValue)), obj);
		case TYPE: {
			Color[] c = getColors(p);
			// SOLID keeps only the first color.
			if (intValue == SOLID)
				return c[0];
			// A gradient needs two colors, so a solid color becomes two copies of itself.
			if (c.length < 2)
				c = resize(c, 2);
			return gradient(p, c, intValue == RADIAL, isCyclic(p), obj);
		}
		case CIRCULAR: {
			Color[] c = getColors(p);
			// Circular and cyclic only apply to gradients; a single color is returned unchanged.
			if (c.length < 2)
				return p;
			return gradient(p, c, booleanValue, isCyclic(p), obj);
		}
		case CYCLIC: {
			Color[] c = getColors(p);
			if (c.length < 2)
				return p;
			return gradient(p, c, p instanceof RadialGradientPaint, booleanValue, obj);
		}
		}
		return p;
	}

	static Color[] getColors(Paint p) {
		if (p instanceof MultipleGradientPaint)
			return (Color[]) ((MultipleGradientPaint) p).getColors().clone();
		if (p instanceof Color)
			return new Color[] { (Color) p };
		// Textures and other paints count as one black color, so a color change turns them into a
		// Color or a gradient.
		return new Color[] { Color.black };
	}

	static boolean isCyclic(Paint p) {
		return p instanceof MultipleGradientPaint
				&& ((MultipleGradientPaint) p).getCycleMethod() != MultipleGradientPaint.CycleMethod.NO_CYCLE;
	}

	/** Fewer colors drop the last ones; more repeat the last one. */
	static Color[] resize(Color[] c, int n) {
		Color[] r = new Color[n];
		for (int a = 0; a < n; a++)
			r[a] = a < c.length ? c[a] : c[c.length - 1];
		return r;
	}

	/** A fill like p (its kind, cycle and geometry) with these colors. */
	static Paint make(Paint p, Color[] c, Object obj) {
		if (c.length == 1)
			return c[0];
		return gradient(p, c, p instanceof RadialGradientPaint, isCyclic(p), obj);
	}

	static Paint gradient(Paint p, Color[] c, boolean radial, boolean cyclic, Object obj) {
		float[] fractions = new float[c.length];
		// Colors are spaced evenly: three colors give 0, 0.5 and 1. Callers always pass at least
		// two colors, because one would divide by zero.
		for (int a = 0; a < c.length; a++)
			fractions[a] = (float) a / (c.length - 1);
		// Any cycle method other than NO_CYCLE counts as cyclic, and rebuilding always turns it
		// into REFLECT.
		MultipleGradientPaint.CycleMethod cycle = cyclic ? MultipleGradientPaint.CycleMethod.REFLECT
				: MultipleGradientPaint.CycleMethod.NO_CYCLE;
		Point2D start, end;
		if (p instanceof LinearGradientPaint) {
			start = ((LinearGradientPaint) p).getStartPoint();
			end = ((LinearGradientPaint) p).getEndPoint();
		} else if (p instanceof RadialGradientPaint) {
			RadialGradientPaint r = (RadialGradientPaint) p;
			start = r.getCenterPoint();
			// The radius becomes a point to the right of the center, so switching between linear
			// and radial keeps the start point and the length.
			end = new Point2D.Double(start.getX() + r.getRadius(), start.getY());
		} else {
			// a new gradient runs across the object, left to right
			Rectangle2D b = obj instanceof HasBounds ? ((HasBounds) obj).getBounds() : null;
			// With no bounds or a zero width, the gradient spans a 100 x 100 box at the origin.
			if (b == null || b.getWidth() <= 0)
				b = new Rectangle2D.Double(0, 0, 100, 100);
			start = new Point2D.Double(b.getMinX(), b.getCenterY());
			end = new Point2D.Double(b.getMaxX(), b.getCenterY());
			if (radial)
				start = new Point2D.Double(b.getCenterX(), b.getCenterY());
		}
		if (radial) {
			// The radius is at least 1, since RadialGradientPaint needs a positive radius.
			float radius = (float) Math.max(1, start.distance(end));
			return new RadialGradientPaint(start, radius, fractions, c, cycle);
		}
		// LinearGradientPaint needs distinct points, so equal ones are spread one unit apart.
		if (start.equals(end))
			end = new Point2D.Double(start.getX() + 1, start.getY());
		return new LinearGradientPaint(start, end, fractions, c, cycle);
	}
}
