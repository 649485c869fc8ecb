package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A border that rounds the corners of a tinted panel: it paints the corners
 * outside the rounded rectangle in the parent's background, and a thin line
 * just darker than the given color along the edge.
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	Color color;

	/**
	 * The corner arc size in pixels; the insets are half of it.
	 */
	int radius = 12;

	public RoundedBorder(Color color) {
		this.color = color;
	}

	public Insets getBorderInsets(Component c) {
		// With radius 12 each side is inset 6 pixels, which keeps content clear of the curve.
		return new Insets(radius / 2, radius / 2, radius / 2, radius / 2);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.left = insets.bottom = insets.right = radius / 2;
		return insets;
	}

	/**
	 * Not opaque: the corners take the parent's colour and only the edge line is drawn.
	 */
	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g0, int x, int y, int width, int height) {
		// A copy, so the antialiasing hint and colours do not reach the caller's Graphics; it is
		// disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One pixel less on each side keeps the stroked outline inside the bounds.
		Shape round = new RoundRectangle2D.Float(x, y, width - 1, height - 1, radius, radius);
		Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
		corners.subtract(new Area(round));
		// With no parent or no parent background, the corners are left unpainted.
		Color outside = null;
		if (c.getParent() != null)
			outside = c.getParent().getBackground();
		if (outside != null) {
			g.setColor(outside);
			g.fill(corners);
		}
		// With no colour given, the line follows the component's own background.
		Color line = color == null ? c.getBackground() : color;
		if (line != null) {
			g.setColor(line.darker());
			g.draw(round);
		}
		g.dispose();
	}
}
