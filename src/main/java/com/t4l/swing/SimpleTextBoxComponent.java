/*
 * Shows a text box at a fixed width: the preferred size asks the box for its height at that width
 * through an offscreen graphics with the same hints used for painting, and painting sets the box
 * bounds to the component's current size before drawing.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows a SimpleTextBox wrapped to a fixed width; the preferred height is what the text needs at
 * that width.
 */
public class SimpleTextBoxComponent extends JComponent {
	private final SimpleTextBox textBox;
	private final float width;

	public SimpleTextBoxComponent(SimpleTextBox textBox, float width) {
		this.textBox = textBox;
		this.width = width;
		setOpaque(false);
	}

	private static Graphics2D scratchGraphics() {
		// A 1x1 image gives a graphics context for measuring even before the component is on
		// screen.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		hints(g);
		return g;
	}

	private static void hints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Graphics2D g = scratchGraphics();
		try {
			float h = textBox.getHeight(g, width);
			// Both sides round up, so a 100.2x37.4 box asks for 101x38.
			return new Dimension((int) Math.ceil(width), (int) Math.ceil(h));
		} finally {
			g.dispose();
		}
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		hints(g);
		textBox.bounds = new Rectangle2D.Float(0, 0, getWidth(), getHeight());
		textBox.draw(g, false, false);
		g.dispose();
	}
}
