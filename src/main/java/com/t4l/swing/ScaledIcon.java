/*
 * Wraps another icon and paints it through a scaled copy of the graphics, reporting the wrapped
 * size times the factor as its own.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon that paints another icon scaled by a factor.
 */
public class ScaledIcon implements Icon {
	private final Icon icon;
	private float scale;

	public ScaledIcon(Icon icon) {
		this(icon, 1f);
	}

	public ScaledIcon(Icon icon, float scale) {
		this.icon = icon;
		this.scale = scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getIconWidth() {
		// Rounds to the nearest pixel: a 16-pixel icon at 1.5 reports 24, at 0.7 reports 11.
		return Math.round(icon.getIconWidth() * scale);
	}

	public int getIconHeight() {
		return Math.round(icon.getIconHeight() * scale);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Translating before scaling keeps x and y in unscaled pixels.
		g2.translate(x, y);
		g2.scale(scale, scale);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}
}
