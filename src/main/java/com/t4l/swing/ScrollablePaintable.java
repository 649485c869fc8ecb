/*
 * Lays out a painting surface with a horizontal and a vertical scroll bar whose values are the
 * scroll offset, and repaints on every bar change. updateScrollbars recomputes the bar ranges from
 * the zoomed picture size when the view is resized or the picture, zoom or bar visibility changes.
 * paintView reads the bars back to place the picture. The zoom is 1 unless the forced zoom equals
 * the fit keyword.
 */
package com.t4l.swing;

import com.t4l.awt.Paintable;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Shows a Paintable at 100% or, with the forced zoom "ZOOM TO FIT", fitted to the view; centred
 * when it is smaller than the view and scrollable when it is larger. In MOVE_MODE the picture
 * can be dragged with the mouse.
 */
public class ScrollablePaintable extends JPanel {
	private static final String ZOOM_TO_FIT = "ZOOM TO FIT";

	/** Dragging does nothing. */
	public static final int NO_MODE = 0;
	/** Dragging moves the picture (scrolls). */
	public static final int MOVE_MODE = 1;

	private Paintable paintable;
	private String forcedZoom = null;
	private int mode = NO_MODE;
	private boolean scrollbarsVisible = true;
	private final JScrollBar hBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private final JScrollBar vBar = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * Counts running calls of updateScrollbars; a call made while one is already running returns
	 * at once.
	 */
	private int adjusting = 0;

	private final JComponent view = new JComponent() {
		protected void paintComponent(Graphics g) {
			paintView((Graphics2D) g);
		}
	};

	public ScrollablePaintable() {
		super(new BorderLayout());
		add(view, BorderLayout.CENTER);
		add(hBar, BorderLayout.SOUTH);
		add(vBar, BorderLayout.EAST);
		AdjustmentListener a = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				view.repaint();
			}
		};
		hBar.addAdjustmentListener(a);
		vBar.addAdjustmentListener(a);
		view.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateScrollbars();
			}
		});
		MouseAdapter drag = new MouseAdapter() {
			Point last;

			public void mousePressed(MouseEvent e) {
				// Stored so each drag step moves by the distance since the last event, not since
				// the press.
				last = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				if (mode != MOVE_MODE || last == null)
					return;
				// Dragging right lowers the bar value, so the picture follows the pointer; the
				// bar's model keeps the value within its range.
				hBar.setValue(hBar.getValue() - (e.getX() - last.x));
				vBar.setValue(vBar.getValue() - (e.getY() - last.y));
				last = e.getPoint();
			}
		};
		view.addMouseListener(drag);
		view.addMouseMotionListener(drag);
		updateScrollbars();
	}

	public void setPaintable(Paintable p) {
		paintable = p;
		updateScrollbars();
		view.repaint();
	}

	/** "ZOOM TO FIT" fits the picture to the view; anything else shows it at 100%. */
	public void setForcedZoom(String s) {
		forcedZoom = s;
		updateScrollbars();
		view.repaint();
	}

	/** The zoom the picture is shown at now. */
	private float getEffectiveZoom() {
		if (paintable == null || !ZOOM_TO_FIT.equals(forcedZoom))
			return 1f;
		int w = paintable.getWidth(), h = paintable.getHeight();
		if (w <= 0 || h <= 0 || view.getWidth() <= 0 || view.getHeight() <= 0)
			return 1f;
		// A 400x200 picture in a 200x200 view gives min(0.5, 1.0) = 0.5, so the whole picture
		// fits.
		return Math.min(view.getWidth() / (float) w, view.getHeight() / (float) h);
	}

	public void setMode(int m) {
		mode = m;
		view.setCursor(m == MOVE_MODE ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null);
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarsVisible = b;
		updateScrollbars();
	}

	private Dimension zoomedSize() {
		if (paintable == null)
			return new Dimension(0, 0);
		float z = getEffectiveZoom();
		return new Dimension(Math.round(paintable.getWidth() * z), Math.round(paintable.getHeight() * z));
	}

	private void updateScrollbars() {
		if (adjusting > 0)
			return;
		adjusting++;
		try {
			Dimension d = zoomedSize();
			// At least 1, so the extent is never zero before the view is laid out.
			int vw = Math.max(1, view.getWidth()), vh = Math.max(1, view.getHeight());
			// The value is cut to the largest offset, picture minus view, and the maximum is at
			// least the view width: a 500-wide picture in a 200-wide view gives range 0..500,
			// extent 200, value at most 300.
			hBar.setValues(Math.min(hBar.getValue(), Math.max(0, d.width - vw)), vw, 0, Math.max(d.width, vw));
			vBar.setValues(Math.min(vBar.getValue(), Math.max(0, d.height - vh)), vh, 0, Math.max(d.height, vh));
			hBar.setBlockIncrement(vw);
			vBar.setBlockIncrement(vh);
			// A bar shows only when the picture exceeds the view on its axis; revalidate runs only
			// when visibility changes.
			boolean hv = scrollbarsVisible && d.width > vw;
			boolean vv = scrollbarsVisible && d.height > vh;
			if (hBar.isVisible() != hv || vBar.isVisible() != vv) {
				hBar.setVisible(hv);
				vBar.setVisible(vv);
				revalidate();
			}
		} finally {
			adjusting--;
		}
	}

	protected void paintView(Graphics2D g0) {
		if (paintable == null)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension d = zoomedSize();
		// A picture narrower than the view is centred (100 wide in 300 gives x = 100); otherwise
		// it shifts left by the scroll offset.
		int x = d.width < view.getWidth() ? (view.getWidth() - d.width) / 2 : -hBar.getValue();
		int y = d.height < view.getHeight() ? (view.getHeight() - d.height) / 2 : -vBar.getValue();
		g.translate(x, y);
		float z = getEffectiveZoom();
		g.scale(z, z);
		// Clips in unscaled picture units, since the scale is already applied.
		g.clipRect(0, 0, paintable.getWidth(), paintable.getHeight());
		paintable.paint(g, true);
		g.dispose();
	}
}
