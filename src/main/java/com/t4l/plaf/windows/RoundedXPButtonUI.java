package com.t4l.plaf.windows;

import com.t4l.plaf.AbstractButtonUI;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;

/**
 * A Windows XP style toolbar button: a rounded outline and a light fill appear on rollover, a
 * darker fill when pressed or selected.
 */
public class RoundedXPButtonUI extends AbstractButtonUI {
	public RoundedXPButtonUI() {
	}

	/**
	 * Only the shape differs from the base button; the 6-pixel arcs give the rounded outline.
	 */
	protected Shape getShape(AbstractButton b) {
		return new RoundRectangle2D.Float(0, 0, b.getWidth() - 1, b.getHeight() - 1, 6, 6);
	}
}
