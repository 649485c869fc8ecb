/*
 * Edits the points of the leading selected shape (boxes excluded) on the panel's canvas with the
 * mouse. find hit-tests points, and the tangent handles of curved joints, in screen pixels. A
 * press records the shape's geometry in before and then removes a point (alt on a point), inserts
 * one on the nearest segment (alt off every handle), or starts dragging the point or handle found.
 * Drags move the point or rewrite the joint's tangents as they go. The release, like the alt
 * edits, goes through perform, which performs a SetGeometryAction only when the geometry differs
 * from before.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetGeometryAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The points of the leading selected shape (not a box), shown as small squares with the
 * tangent handles of curved points: drag a point or a tangent handle to reshape, alt-click a
 * point to remove it, and (when enabled) alt-click the outline to add a point there.
 */
public class VisualShapeControls extends VisualComponentControls {
	/**
	 * Shared by all instances: whether alt-click may add points, and the side of a point square in
	 * pixels.
	 */
	private static boolean addingPointsEnabled = true;
	private static int pointSize = 7;

	private VisualShape shape;
	/**
	 * Point being dragged; path and point also pick the square painted black, and both return to
	 * -1 on release.
	 */
	private int path = -1, point = -1;
	/** 0: the point itself; 1: its incoming tangent; 2: its outgoing tangent. */
	private int part = 0;
	/**
	 * Geometry taken at each press, compared with the shape's current geometry when perform builds
	 * its action.
	 */
	private Object[][] before;

	public VisualShapeControls() {
		updateControlSize();
	}

	public static void setAddingPointsEnabled(boolean b) {
		addingPointsEnabled = b;
	}

	/** Reads the size of the handles from the "controlSize" preference. */
	public static void updateControlSize() {
		// Passing null makes the size come from the roaming preferences.
		pointSize = getHandleSize(null);
	}

	static VisualShape getTarget(VisualCanvasPanel vcp) {
		if (vcp.getSelectionModel() == null)
			return null;
		Object o = vcp.getSelectionModel().getLeadingSelection();
		// Boxes are left out, so they never get point handles here.
		if (!(o instanceof VisualShape) || o instanceof VisualBox)
			return null;
		VisualShape s = (VisualShape) o;
		if (s.isLocked() || s.getCanvas() != vcp.getCanvas())
			return null;
		return s;
	}

	/** The screen position of a point (part 0) or of a tangent handle (parts 1 and 2). */
	static Point2D getScreenPoint(VisualShape s, int path, int i, int part,
			AffineTransform abstractTransform) {
		// A tangent handle sits a third of the joint's tangent from its point: behind it along
		// dx1, dy1 for part 1, ahead along dx2, dy2 for part 2; e.g. dx2 = 30 puts the outgoing
		// handle 10 units right. Because of concatenate, the shape's transform applies first, then
		// abstractTransform.
		Point2D p = s.getPoint(path, i, null);
		if (part != 0) {
			Joint j = s.getJoint(path, i);
			if (part == 1)
				p.setLocation(p.getX() - j.dx1 / 3, p.getY() - j.dy1 / 3);
			else
				p.setLocation(p.getX() + j.dx2 / 3, p.getY() + j.dy2 / 3);
		}
		AffineTransform t = new AffineTransform(abstractTransform);
		t.concatenate(s.getTransform());
		return t.transform(p, null);
	}

	static boolean isCurved(Joint j, int part) {
		// A tangent counts as curved when either component exceeds 0.0001 in size; only curved
		// tangents have a handle to paint or hit.
		if (part == 1)
			return Math.abs(j.dx1) > .0001 || Math.abs(j.dy1) > .0001;
		return Math.abs(j.dx2) > .0001 || Math.abs(j.dy2) > .0001;
	}

	/** Finds the point or tangent handle at a screen point; returns {path, index, part}. */
	int[] find(VisualShape s, Point2D screen, AffineTransform abstractTransform) {
		// Earlier paths and points win, and a point beats its own handles; a hit must lie within
		// pointSize / 2 + 1 pixels on both axes, e.g. 7 / 2 + 1 = 4 by integer division.
		for (int p = 0; p < s.getPathCount(); p++)
			for (int i = 0; i < s.getPointCount(p); i++)
				for (int k = 0; k < 3; k++) {
					if (k > 0 && !isCurved(s.getJoint(p, i), k))
						continue;
					Point2D q = getScreenPoint(s, p, i, k, abstractTransform);
					if (Math.abs(q.getX() - screen.getX()) <= pointSize / 2 + 1
							&& Math.abs(q.getY() - screen.getY()) <= pointSize / 2 + 1)
						return new int[] { p, i, k };
				}
		return null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Paints only in the final call with a null component, so the handles cover every member;
		// it never claims a component.
		if (c != null || !isVisible() || !isActive()
				|| vcp.getMode() != VisualCanvasPanel.NO_MODE)
			return false;
		// During a drag the dragged shape stays shown, even if the selection has changed.
		VisualShape s = shape != null ? shape : getTarget(vcp);
		if (s == null)
			return false;
		AffineTransform old = g.getTransform();
		// Drawing in screen coordinates keeps the squares a fixed pixel size; the old transform is
		// restored at the end.
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));
		for (int p = 0; p < s.getPathCount(); p++)
			for (int i = 0; i < s.getPointCount(p); i++) {
				Point2D q = getScreenPoint(s, p, i, 0, abstractTransform);
				Joint j = s.getJoint(p, i);
				for (int k = 1; k <= 2; k++) {
					if (!isCurved(j, k))
						continue;
					Point2D h = getScreenPoint(s, p, i, k, abstractTransform);
					g.setColor(Color.gray);
					g.draw(new Line2D.Double(q, h));
					// Tangent handles are fixed 4-pixel gray squares, each joined to its point by
					// a gray line.
					g.fill(new Rectangle2D.Double(h.getX() - 2, h.getY() - 2, 4, 4));
				}
				Rectangle2D r = new Rectangle2D.Double(q.getX() - pointSize / 2.0, q.getY()
						- pointSize / 2.0, pointSize, pointSize);
				// The point under drag is filled black and every other point white.
				g.setColor(p == path && i == point ? Color.black : Color.white);
				g.fill(r);
				g.setColor(Color.black);
				g.draw(r);
			}
		g.setTransform(old);
		return false;
	}

	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
		if (!isVisible() || !isActive() || c != getTarget(vcp))
			return false;
		// The abstract point goes to screen coordinates because find measures in pixels.
		return find((VisualShape) c, vcp.transformToScreen(p), vcp.getAbstractTransform()) != null;
	}

	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform,
			boolean insideScrollPane) {
		if (!(e instanceof MouseEvent) || !isVisible() || !isActive()
				|| vcp.getMode() != VisualCanvasPanel.NO_MODE)
			return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			VisualShape s = getTarget(vcp);
			if (s == null || me.isPopupTrigger())
				return false;
			int[] f = find(s, me.getPoint(), abstractTransform);
			// Taken before any change, so perform can compare against the shape as it was at the
			// press.
			before = new Object[][] { SetGeometryAction.getGeometry(s) };
			if (f != null && me.isAltDown() && f[2] == 0) {
				// A point is removed only if its path keeps at least two; otherwise the press is
				// still consumed and nothing changes. Alt on a tangent handle falls through to a
				// drag.
				if (s.getPointCount(f[0]) > 2) {
					s.removePoint(f[0], f[1]);
					perform(vcp, s);
				}
				return true;
			}
			// With no handle hit, alt-click inserts on the nearest segment within reach; if none
			// is close enough, the press passes on.
			if (f == null && me.isAltDown() && addingPointsEnabled) {
				int[] seg = findSegment(s, p);
				if (seg == null)
					return false;
				// The new point is stored in the shape's own coordinates, so it lands under the
				// mouse.
				Point2D q = s.getInverseTransform().transform(p, null);
				s.insertPoint(seg[0], seg[1] + 1, q.getX(), q.getY());
				perform(vcp, s);
				return true;
			}
			// A plain press off every handle is declined, leaving it to other controls or the
			// panel.
			if (f == null)
				return false;
			shape = s;
			path = f[0];
			point = f[1];
			part = f[2];
			return true;
		}
		if (shape == null)
			return false;
		if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_RELEASED) {
			// Each drag and the release apply the move, with the mouse taken into the shape's own
			// coordinates.
			Point2D q = shape.getInverseTransform().transform(p, null);
			if (part == 0) {
				shape.setPoint(path, point, q.getX(), q.getY());
			} else {
				Point2D at = shape.getPoint(path, point, null);
				Joint j = shape.getJoint(path, point);
				// Reverses getScreenPoint's third: the tangent is three times the handle's offset
				// from its point, e.g. a handle dragged 10 right gives dx = 30.
				float dx = (float) (3 * (q.getX() - at.getX())), dy = (float) (3 * (q.getY() - at
						.getY()));
				if (part == 1) {
					// The incoming handle lies behind the point, so its tangent is the negated
					// offset; without alt the outgoing tangent gets the same vector, putting its
					// handle on the opposite side. With alt only this tangent changes.
					j.dx1 = -dx;
					j.dy1 = -dy;
					if (!me.isAltDown()) { // a smooth point keeps both tangents in line
						j.dx2 = -dx;
						j.dy2 = -dy;
					}
				} else {
					// The outgoing handle lies ahead of the point, so its tangent is the offset
					// itself; without alt the incoming tangent is matched too.
					j.dx2 = dx;
					j.dy2 = dy;
					if (!me.isAltDown()) {
						j.dx1 = dx;
						j.dy1 = dy;
					}
				}
				shape.setJoint(path, point, j);
			}
			if (me.getID() == MouseEvent.MOUSE_RELEASED) {
				// The release records the whole drag as one action, then clears the drag state.
				perform(vcp, shape);
				shape = null;
				path = -1;
				point = -1;
			}
			vcp.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Builds a SetGeometryAction from before to the shape's current geometry and performs it only
	 * if isChange reports a difference; a LockedException is printed.
	 */
	private void perform(VisualCanvasPanel vcp, VisualShape s) {
		try {
			SetGeometryAction a = new SetGeometryAction(vcp.getDocumentEditor(), new Object[] { s },
					before);
			if (a.isChange())
				vcp.getDocumentEditor().getActionManager().perform(a);
		} catch (LockedException ex) {
			ex.printStackTrace();
		}
		vcp.repaint();
	}

	/** The segment (path, index of its first point) nearest to an abstract point, if close. */
	int[] findSegment(VisualShape s, Point2D p) {
		// Distances are in the shape's own coordinates, and only segments closer than 6 units
		// count; a later segment at an equal distance does not replace an earlier one.
		Point2D q = s.getInverseTransform().transform(p, null);
		double best = 6;
		int[] r = null;
		for (int k = 0; k < s.getPathCount(); k++) {
			int n = s.getPointCount(k);
			// A closed path has n segments, the last running from the final point back to the
			// first through (i + 1) % n; an open path has n - 1. E.g. 4 closed points give 0-1,
			// 1-2, 2-3 and 3-0.
			int segments = s.isPathClosed(k) ? n : n - 1;
			for (int i = 0; i < segments; i++) {
				Point2D a = s.getPoint(k, i, null), b = s.getPoint(k, (i + 1) % n, null);
				double d = Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), q.getX(), q
						.getY());
				if (d < best) {
					best = d;
					// Returns the path and the index of the segment's first point; the caller
					// inserts at index + 1, between the segment's two ends.
					r = new int[] { k, i };
				}
			}
		}
		return r;
	}
}
