/*
 * Turns a VisualShape's paths into the segment sequence that java.awt.geom.PathIterator expects,
 * computing every segment up front in the constructor. The type codes and coordinates go into two
 * parallel arrays that the iterator methods then read in order. A shape with no points gives a
 * move and a close at the origin. A shape with one point gives a zero-length line at that point.
 * Otherwise each path starts with a move, and each later point adds a straight line or a cubic
 * curve depending on the joint handles. Closed paths also get a closing segment and a close.
 */
package com.t4l.visual;

import com.t4l.awt.Joint;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;

class VisualShapePathIterator implements PathIterator, Serializable {
	/**
	 * Entry k of types pairs with row k of segments, and each row always has six slots so the
	 * double overload can copy straight from it.
	 */
	int[] types;
	double[][] segments;
	int total;
	/**
	 * During construction this is the write index into the arrays; it is then reset to 0 and
	 * becomes the read cursor that next() advances.
	 */
	int ctr = 0;
	public VisualShapePathIterator(VisualShape vs) {
		int count = vs.getPathCount();
		int pnts = 0;
		for(int i = 0; i < count; i++)
			pnts += vs.getPointCount(i);
		if(pnts == 0) {
			total = 2;
			types = new int[] {SEG_MOVETO, SEG_CLOSE};
			segments = new double[][] { { 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0 } };
		} else if(pnts == 1) {
			// A lone point still gets a move plus a line to the same spot, so the path has a
			// drawable segment.
			total = 3;
			types = new int[] { SEG_MOVETO, SEG_LINETO, SEG_CLOSE };
			Point2D p = vs.getPoint(0, 0, null);
			segments = new double[][] {
					{ p.getX(), p.getY(), 0, 0, 0, 0 },
					{ p.getX(), p.getY(), 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0 } };
		} else {
			// Per path this allows one slot per point (the move plus one segment per later point)
			// and three extra slots; a closed path uses only two of them. For example, two closed
			// paths of 4 points each reserve 8 + 6 = 14 slots and use 12.
			pnts += 3 * count;
			types = new int[pnts];
			segments = new double[pnts][];
			for(int i = 0; i < segments.length; i++)
				segments[i] = new double[6];
			ctr = 0;
			for(int p = 0; p < vs.xpoints.length; p++) {
				for(int i = 0; i < vs.xpoints[p].length; i++) {
					if(i == 0) {
						types[ctr] = SEG_MOVETO;
						segments[ctr][0] = vs.xpoints[p][0];
						segments[ctr][1] = vs.ypoints[p][0];
						ctr++;
					} else {
						Joint j1 = vs.joints[p][i - 1];
						Joint j2 = vs.joints[p][i];
						// The segment is straight only when the previous joint's outgoing handle
						// and this joint's incoming handle are both under 0.0001 on each axis.
						if(Math.abs(j1.dx2) < .0001
								&& Math.abs(j1.dy2) < .0001
								&& Math.abs(j2.dx1) < .0001
								&& Math.abs(j2.dy1) < .0001) {
							types[ctr] = SEG_LINETO;
							segments[ctr][0] = vs.xpoints[p][i];
							segments[ctr][1] = vs.ypoints[p][i];
							ctr++;
						} else {
							types[ctr] = SEG_CUBICTO;
							float xa = vs.xpoints[p][i - 1];
							float xb = vs.xpoints[p][i];
							float ya = vs.ypoints[p][i - 1];
							float yb = vs.ypoints[p][i];
							// Each control point sits one third of a handle away from its end
							// point. For example, xa = 0 with dx2 = 3 puts the first control x at
							// 1, and xb = 10 with dx1 = 6 puts the second at 8.
							segments[ctr][0] = xa + j1.dx2 / 3;
							segments[ctr][1] = ya + j1.dy2 / 3;
							segments[ctr][2] = xb - j2.dx1 / 3;
							segments[ctr][3] = yb - j2.dy1 / 3;
							segments[ctr][4] = xb;
							segments[ctr][5] = yb;
							ctr++;
						}
					}
				}
				// The closing edge runs from the last joint back to joint 0 under the same
				// straight-or-cubic rule, and then SEG_CLOSE follows with no coordinates.
				if(vs.isPathClosed(p)) {
					Joint j1 = vs.joints[p][vs.joints[p].length - 1];
					Joint j2 = vs.joints[p][0];
					if(Math.abs(j1.dx2) < .0001 && Math.abs(j1.dy2) < .0001
							&& Math.abs(j2.dx1) < .0001
							&& Math.abs(j2.dy1) < .0001) {
						types[ctr] = SEG_LINETO;
						segments[ctr][0] = vs.xpoints[p][0];
						segments[ctr][1] = vs.ypoints[p][0];
						ctr++;
					} else {
						types[ctr] = SEG_CUBICTO;
						float xa = vs.xpoints[p][vs.xpoints[p].length - 1];
						float xb = vs.xpoints[p][0];
						float ya = vs.ypoints[p][vs.xpoints[p].length - 1];
						float yb = vs.ypoints[p][0];
						segments[ctr][0] = xa + j1.dx2 / 3;
						segments[ctr][1] = ya + j1.dy2 / 3;
						segments[ctr][2] = xb - j2.dx1 / 3;
						segments[ctr][3] = yb - j2.dy1 / 3;
						segments[ctr][4] = xb;
						segments[ctr][5] = yb;
						ctr++;
					}
					types[ctr] = SEG_CLOSE;
					ctr++;
				}
			}
			// Unused slots at the end of the arrays lie past total, so isDone() stops before
			// reaching them.
			total = ctr;
			ctr = 0;
		}
	}
	public boolean isDone() {
		if(ctr >= total)
			return true;
		return false;
	}
	public int getWindingRule() {
		return WIND_EVEN_ODD;
	}
	public void next() {
		ctr++;
	}
	public int currentSegment(float[] pnts) {
		// Copies as many values as the caller's array holds, so the array must be no longer than
		// 6.
		for(int i = 0; i < pnts.length; i++)
			pnts[i] = (float) segments[ctr][i];
		return types[ctr];
	}
	public int currentSegment(double[] pnts) {
		System.arraycopy(segments[ctr], 0, pnts, 0, pnts.length);
		return types[ctr];
	}
}
