/*
 * Draws an antialiased one-pixel rounded outline in a fixed colour just inside the component's
 * bounds, keeping a two-pixel inset on every side; it reports itself as not opaque, so the area
 * under it is not filled.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel rounded outline in the given (possibly translucent) colour, as drawn around
 * Windows XP toolbar buttons.
 */
public class RoundedStencilBorder extends AbstractBorder {
	final Color color;
	final int arc;

	public RoundedStencilBorder(Color color) {
		this.color = color;
		this.arc = 6;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		// Width and height shrink by one so the stroke's right and bottom edges stay inside: a
		// 20x10 area at (0,0) gets a 19x9 rectangle.
		g2.draw(new RoundRectangle2D.Float(x, y, width - 1, height - 1, arc, arc));
		g2.dispose();
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(2, 2, 2, 2);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.left = insets.bottom = insets.right = 2;
		return insets;
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
