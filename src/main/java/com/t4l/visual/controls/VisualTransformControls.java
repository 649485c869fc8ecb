package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetGeometryAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The handles of the leading selected member: eight to resize it (corners and sides of its
 * untransformed bounds, turned with its transform) and one above it to rotate it about its
 * centre. A drag changes the member as it goes and ends in one undoable edit.
 * <P>
 * Handle indices: 0 upper left, 1 upper middle, 2 upper right, 3 left middle, 4 right middle,
 * 5 lower left, 6 lower middle, 7 lower right, 8 rotation.
 */
public class VisualTransformControls extends VisualComponentControls {
	public static final int ROTATE_HANDLE = 8;

	/** The distance in pixels between the top of a member and its rotation handle. */
	static final int ROTATE_DISTANCE = 20;

	private boolean flippingSupported = true;

	/** The member being changed by a drag, or null. */
	private VisualMember member;
	private int handle = -1;
	private Object[][] before;
	private Rectangle2D startBounds;
	private AffineTransform startTransform;
	private double startAngle;
	private boolean flipH, flipV;

	public static Point2D midpoint(Point2D a, Point2D b) {
		return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
	}

	/**
	 * With flipping supported, dragging a handle past the opposite side mirrors the member;
	 * otherwise the side stops at the opposite one.
	 */
	public void setFlippingSupported(boolean b) {
		flippingSupported = b;
	}

	/**
	 * Flips the member being resized, if a resize is under way (so the flip joins the drag's
	 * edit).
	 * 
	 * @return true if the flip was done here.
	 */
	public boolean flipHorizontal() {
		// Refused unless a resize drag is under way and flipping is supported.
		if (member == null || handle == ROTATE_HANDLE || !flippingSupported)
			return false;
		flipH = !flipH;
		return true;
	}

	public boolean flipVertical() {
		if (member == null || handle == ROTATE_HANDLE || !flippingSupported)
			return false;
		flipV = !flipV;
		return true;
	}

	/** The members whose handles are shown: the leading selection, if a movable member. */
	static VisualMember getTarget(VisualCanvasPanel vcp) {
		if (vcp.getSelectionModel() == null)
			return null;
		Object o = vcp.getSelectionModel().getLeadingSelection();
		if (!(o instanceof VisualMember))
			return null;
		VisualMember m = (VisualMember) o;
		if (m.getCanvas() != vcp.getCanvas() || m.isLocked())
			return null;
		if (m instanceof VisualTextBox && ((VisualTextBox) m).isEditing())
			return null;
		// Members inside a scroll pane get no handles.
		if (m.getParent() instanceof VisualScrollPane)
			return null;
		return m;
	}

	/** The nine handle points of a member, on the screen. */
	static Point2D[] getHandlePoints(VisualMember m, AffineTransform abstractTransform) {
		Rectangle2D r = m.getBounds(false);
		AffineTransform t = new AffineTransform(abstractTransform);
		t.concatenate(m.getTransform());
		double x0 = r.getX(), x1 = r.getCenterX(), x2 = r.getMaxX();
		double y0 = r.getY(), y1 = r.getCenterY(), y2 = r.getMaxY();
		double[] pts = { x0, y0, x1, y0, x2, y0, x0, y1, x2, y1, x0, y2, x1, y2, x2, y2 };
		Point2D[] p = new Point2D[9];
		for (int i = 0; i < 8; i++) {
			p[i] = new Point2D.Double(pts[2 * i], pts[2 * i + 1]);
			t.transform(p[i], p[i]);
		}
		// the rotation handle sits above the top middle, away from the centre
		Point2D c = t.transform(new Point2D.Double(x1, y1), null);
		double dx = p[1].getX() - c.getX(), dy = p[1].getY() - c.getY();
		double len = Math.sqrt(dx * dx + dy * dy);
		// When the top middle meets the centre (zero height), the handle goes straight up instead.
		if (len < .001) {
			dx = 0;
			dy = -1;
			len = 1;
		}
		// The rotation handle lies ROTATE_DISTANCE screen pixels beyond the top middle, along the
		// line from the centre. It therefore follows rotation and flipping.
		p[8] = new Point2D.Double(p[1].getX() + dx / len * ROTATE_DISTANCE, p[1].getY() + dy
				/ len * ROTATE_DISTANCE);
		return p;
	}

	private Shape getHandleShape(int i, Point2D p, int size) {
		if (i == ROTATE_HANDLE)
			return new Ellipse2D.Double(p.getX() - size / 2.0, p.getY() - size / 2.0, size, size);
		return new Rectangle2D.Double(p.getX() - size / 2.0, p.getY() - size / 2.0, size, size);
	}

	/** The handle under a screen point, or -1. */
	int getHandleAt(VisualCanvasPanel vcp, VisualMember m, Point2D screenPoint) {
		// The hit area is 2 pixels larger than the drawn handle.
		int size = getHandleSize(vcp.getDocumentEditor()) + 2;
		Point2D[] p = getHandlePoints(m, vcp.getAbstractTransform());
		// The search runs from last to first, so the rotation handle wins over any handle it
		// overlaps.
		for (int i = p.length - 1; i >= 0; i--) {
			if (getHandleShape(i, p[i], size).contains(screenPoint))
				return i;
		}
		return -1;
	}

	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Handles are painted in every mode but playback, although events are taken only in
		// NO_MODE.
		if (c != null || !isVisible() || !isActive()
				|| vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return false;
		VisualMember m = member != null ? member : getTarget(vcp);
		if (m == null)
			return false;
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		Point2D[] p = getHandlePoints(m, abstractTransform);
		int size = getHandleSize(vcp.getDocumentEditor());
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.gray);
		g.draw(new Line2D.Double(p[1], p[8]));
		for (int i = 0; i < p.length; i++) {
			Shape s = getHandleShape(i, p[i], size);
			g.setColor(i == handle ? Color.gray : Color.white);
			g.fill(s);
			g.setColor(Color.black);
			g.draw(s);
		}
		g.setTransform(old);
		return false;
	}

	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
		if (!isVisible() || !isActive() || !(c instanceof VisualMember) || c != getTarget(vcp))
			return false;
		Point2D s = vcp.transformToScreen(p);
		return getHandleAt(vcp, (VisualMember) c, s) != -1;
	}

	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform,
			boolean insideScrollPane) {
		if (!(e instanceof MouseEvent) || !isVisible() || !isActive()
				|| vcp.getMode() != VisualCanvasPanel.NO_MODE)
			return false;
		MouseEvent me = (MouseEvent) e;
		int id = me.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			VisualMember m = getTarget(vcp);
			if (m == null || me.isPopupTrigger())
				return false;
			int h = getHandleAt(vcp, m, me.getPoint());
			if (h == -1)
				return false;
			member = m;
			handle = h;
			before = new Object[][] { SetGeometryAction.getGeometry(m) };
			startBounds = m.getBounds(false);
			startTransform = m.getTransform();
			Rectangle2D b = m.getBounds(true);
			// Rotation turns by the change in this angle about the centre of the transformed
			// bounds.
			startAngle = Math.atan2(p.getY() - b.getCenterY(), p.getX() - b.getCenterX());
			flipH = false;
			flipV = false;
			return true;
		}
		if (member == null)
			return false;
		if (id == MouseEvent.MOUSE_DRAGGED) {
			drag(p, me.isShiftDown());
			vcp.repaint();
			return true;
		}
		if (id == MouseEvent.MOUSE_RELEASED) {
			drag(p, me.isShiftDown());
			try {
				SetGeometryAction a = new SetGeometryAction(vcp.getDocumentEditor(),
						new Object[] { member }, before);
				if (a.isChange())
					vcp.getDocumentEditor().getActionManager().perform(a);
			} catch (LockedException ex) {
				// If the edit is refused, the transform is put back from the geometry captured at
				// the press.
				member.setValue("transform", before[0][1]);
			}
			member = null;
			handle = -1;
			vcp.repaint();
			return true;
		}
		return false;
	}

	/** Changes the member for the abstract point the handle was dragged to. */
	void drag(Point2D p, boolean keepProportions) {
		if (handle == ROTATE_HANDLE) {
			Rectangle2D b = startTransform.createTransformedShape(startBounds).getBounds2D();
			double a = Math.atan2(p.getY() - b.getCenterY(), p.getX() - b.getCenterX());
			double delta = a - startAngle;
			if (keepProportions) // steps of 15 degrees
				delta = Math.round(delta / (Math.PI / 12)) * (Math.PI / 12);
			AffineTransform t = AffineTransform.getRotateInstance(delta, b.getCenterX(), b
					.getCenterY());
			// Each drag rotates the starting transform about its on-page centre, so steps do not
			// accumulate. With shift, a change of 0.3 rad (about 17 degrees) rounds to 15 degrees.
			t.concatenate(startTransform);
			member.setTransform(t);
			return;
		}
		Point2D q;
		try {
			q = startTransform.inverseTransform(p, null);
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return;
		}
		// Handles 1 and 6 move only vertically, and 3 and 4 only horizontally.
		boolean left = handle == 0 || handle == 3 || handle == 5;
		boolean right = handle == 2 || handle == 4 || handle == 7;
		boolean top = handle == 0 || handle == 1 || handle == 2;
		boolean bottom = handle == 5 || handle == 6 || handle == 7;
		boolean horizontal = left || right, vertical = top || bottom;
		// each dragged side moves away from the fixed opposite side (the anchor)
		double ax = left ? startBounds.getMaxX() : startBounds.getX();
		double ay = top ? startBounds.getMaxY() : startBounds.getY();
		double mx = horizontal ? q.getX() : startBounds.getMaxX();
		double my = vertical ? q.getY() : startBounds.getMaxY();
		int sx = left ? -1 : 1, sy = top ? -1 : 1;
		// A side dragged past its anchor mirrors the member on that axis.
		boolean mirrorX = horizontal && (mx - ax) * sx < 0;
		boolean mirrorY = vertical && (my - ay) * sy < 0;
		if (!flippingSupported) {
			mirrorX = false;
			mirrorY = false;
		}
		// The size is at least 1. Example: a right handle with its anchor at x 10, dragged to 4,
		// gives w 6 and x 4 when mirrored. Without flipping it gives w 1 at x 10.
		double w = horizontal ? Math.max(1, (mx - ax) * sx * (mirrorX ? -1 : 1)) : startBounds
				.getWidth();
		double h = vertical ? Math.max(1, (my - ay) * sy * (mirrorY ? -1 : 1)) : startBounds
				.getHeight();
		// On a corner with shift, the larger relative change wins. A 200 by 100 member dragged to
		// 300 by 100 becomes 300 by 150.
		if (keepProportions && horizontal && vertical && startBounds.getWidth() > 0
				&& startBounds.getHeight() > 0) {
			double ratio = startBounds.getWidth() / startBounds.getHeight();
			if (w / h > ratio)
				h = w / ratio;
			else
				w = h * ratio;
		}
		double ex = ax + sx * (mirrorX ? -w : w);
		double ey = ay + sy * (mirrorY ? -h : h);
		double nx = Math.min(ax, ex), ny = Math.min(ay, ey);
		// An axis that is not dragged keeps its starting position.
		if (!horizontal)
			nx = startBounds.getX();
		if (!vertical)
			ny = startBounds.getY();
		// The lock is lifted only for these changes and is restored afterwards.
		boolean wasLocked = member.isLocked();
		member.setLocked(false);
		// Bounds are always set under the starting transform, so each drag event starts again from
		// the pressed state.
		member.setTransform(startTransform);
		member.setBounds(new Rectangle2D.Double(nx, ny, w, h));
		// A mirror from dragging and a flip toggle combine by xor, so two of them cancel.
		boolean fx = mirrorX ^ flipH, fy = mirrorY ^ flipV;
		if (fx || fy) {
			Rectangle2D nb = member.getBounds(false);
			AffineTransform t = new AffineTransform(startTransform);
			// Flips about the centre of the new bounds, so the member stays in place.
			t.translate(nb.getCenterX(), nb.getCenterY());
			t.scale(fx ? -1 : 1, fy ? -1 : 1);
			t.translate(-nb.getCenterX(), -nb.getCenterY());
			member.setTransform(t);
		}
		member.setLocked(wasLocked);
	}
}
