/*
 * Lets the user paint with the mouse into the pixels of the leading selected, unlocked image on
 * the panel's canvas. A press on the image's outline first builds a ChangeImageAction, then takes
 * the image's buffered pixels and dabs one spot. Each drag, and the release, draws a line from the
 * last pixel point to the new one and passes the pixels back with changeBufferedImage. The release
 * hands the action to the document editor's action manager and clears image, pixels and action,
 * which are set together on press and dropped together on release.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A brush for painting on images: while active, dragging on the leading selected image paints
 * strokes into its pixels, each stroke one undoable edit. The brush's colour and size come from
 * the "paintColor" and "paintSize" preferences.
 */
public class VisualPaintControls extends VisualComponentControls {
	/**
	 * Brush colour and diameter in image pixels; they change only when updateSize runs.
	 */
	private Color color;
	private float size;

	/**
	 * Stroke state, non-null only between a press that started painting and its release; image ==
	 * null tells later drags and releases that no stroke is under way.
	 */
	private VisualImage image;
	private BufferedImage pixels;
	private Point2D last;
	private ChangeImageAction action;

	public VisualPaintControls() {
		// Starts inactive, so the brush takes no events until setActive(true) is called.
		setActive(false);
		updateSize();
	}

	/** Reads the brush size and colour from the preferences. */
	public void updateSize() {
		// The size is clamped to at least 1, and the colour keeps its alpha because the boolean
		// passed to Color is true.
		size = Math.max(1, PreferenceManager.roaming.getFloat("paintSize", 5));
		color = new Color(PreferenceManager.roaming.getInt("paintColor", 0xff000000), true);
	}

	static VisualImage getTarget(VisualCanvasPanel vcp) {
		if (vcp.getSelectionModel() == null)
			return null;
		Object o = vcp.getSelectionModel().getLeadingSelection();
		if (!(o instanceof VisualImage))
			return null;
		VisualImage vi = (VisualImage) o;
		// Locked images, and images on a canvas other than the panel's, are never painted on.
		if (vi.isLocked() || vi.getCanvas() != vcp.getCanvas())
			return null;
		return vi;
	}

	/** The pixel of the image under an abstract point. */
	static Point2D toPixel(VisualImage vi, Point2D p) {
		// Maps the point into the image's own space, then scales its offset within the bounds onto
		// the cropping rectangle; e.g. bounds x 0 and width 200 over a crop with x 10 and width
		// 100 map local x 50 to pixel 10 + 50 * 100 / 200 = 35.
		Point2D q = vi.getInverseTransform().transform(p, null);
		Rectangle2D b = vi.getBounds(false);
		Rectangle crop = vi.getCroppingBounds();
		return new Point2D.Double(crop.x + (q.getX() - b.getX()) * crop.width / b.getWidth(),
				crop.y + (q.getY() - b.getY()) * crop.height / b.getHeight());
	}

	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Never paints, since strokes already live in the image's pixels.
		return false;
	}

	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
		return isActive() && isVisible() && c == getTarget(vcp)
				&& ((VisualImage) c).getOutline().contains(p);
	}

	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform,
			boolean insideScrollPane) {
		if (!(e instanceof MouseEvent) || !isActive() || !isVisible()
				|| vcp.getMode() != VisualCanvasPanel.NO_MODE)
			return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			VisualImage vi = getTarget(vcp);
			// Popup triggers and presses off the image's outline are left to other handlers.
			if (vi == null || me.isPopupTrigger() || !vi.getOutline().contains(p))
				return false;
			try {
				// The action is built, with the press time, before any pixel changes; a
				// LockedException declines the press and nothing is painted.
				action = new ChangeImageAction(vcp.getDocumentEditor(), vi, new Long(me.getWhen()));
			} catch (LockedException ex) {
				return false;
			}
			image = vi;
			pixels = vi.getBufferedImage();
			last = toPixel(vi, p);
			// A press alone leaves a dot, because stroke with equal ends fills a circle.
			stroke(last, last);
			vcp.repaint();
			return true;
		}
		// Drags and releases that follow a press this brush declined are not claimed.
		if (image == null)
			return false;
		if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_RELEASED) {
			Point2D q = toPixel(image, p);
			stroke(last, q);
			last = q;
			if (me.getID() == MouseEvent.MOUSE_RELEASED) {
				try {
					// A RuntimeException from performing the action is printed, and the stroke
					// state is cleared anyway, so the next press starts fresh.
					vcp.getDocumentEditor().getActionManager().perform(action);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
				image = null;
				pixels = null;
				action = null;
			}
			vcp.repaint();
			return true;
		}
		return false;
	}

	/** Paints a stroke into the image's pixels. */
	private void stroke(Point2D a, Point2D b) {
		// Each segment gets its own graphics, disposed before the pixels are handed back to the
		// image.
		Graphics2D g = pixels.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		if (a.equals(b)) {
			// Equal ends get a filled circle of the brush diameter centred on the point; distinct
			// ends get a round-capped, round-joined line, so consecutive segments meet without
			// gaps.
			g.fill(new Ellipse2D.Double(a.getX() - size / 2, a.getY() - size / 2, size, size));
		} else {
			g.setStroke(new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(new Line2D.Double(a, b));
		}
		g.dispose();
		image.changeBufferedImage(pixels);
	}
}
