package com.t4l.awt;

import java.io.Serializable;
import java.util.Vector;

/**
 * The guide lines of a page: horizontal guides at y positions and vertical
 * guides at x positions, and whether they are shown, locked and snapped to.
 */
public class Guides implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Positions are stored as Double objects, in the order they were added.
	 */
	Vector horizontal = new Vector();

	Vector vertical = new Vector();

	boolean visible = true;

	boolean locked = false;

	boolean snap = true;

	public Guides() {
	}

	/** Adds a guide: a horizontal one at y = position, or a vertical one at x = position. */
	public void addGuide(boolean isHorizontal, double position) {
		(isHorizontal ? horizontal : vertical).add(new Double(position));
	}

	/** The positions of the horizontal or the vertical guides. */
	public double[] getGuides(boolean isHorizontal) {
		Vector v = isHorizontal ? horizontal : vertical;
		double[] d = new double[v.size()];
		for (int a = 0; a < d.length; a++)
			d[a] = ((Double) v.get(a)).doubleValue();
		return d;
	}

	/** Removes every guide. */
	public void clear() {
		horizontal.clear();
		vertical.clear();
	}

	public int getGuidesCount() {
		return horizontal.size() + vertical.size();
	}

	public boolean areVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean areLocked() {
		return locked;
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public boolean isGuideSnapOn() {
		return snap;
	}

	public void setGuideSnapOn(boolean b) {
		snap = b;
	}

	/**
	 * Where a coordinate lands with snapping: the nearest guide within the
	 * tolerance, or the coordinate itself when snapping is off, the guides are
	 * hidden or none is close.
	 * 
	 * @param isHorizontal
	 *          true for a y coordinate (horizontal guides), false for an x.
	 */
	public double snap(double value, boolean isHorizontal, double tolerance) {
		// Hidden guides never snap, even with snapping on.
		if (!snap || !visible)
			return value;
		double best = value;
		// Only guides within the tolerance, inclusive, can win; among equally near guides the last
		// one wins.
		double bestDistance = tolerance;
		double[] g = getGuides(isHorizontal);
		for (int a = 0; a < g.length; a++) {
			double d = Math.abs(g[a] - value);
			if (d <= bestDistance) {
				bestDistance = d;
				best = g[a];
			}
		}
		return best;
	}
}
