package com.t4l.plaf.mac;

import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * A small rounded "pad" button with its outline always drawn, used for the little edit and
 * choose buttons beside other controls.
 */
public class PadButtonUI extends AbstractButtonUI {
	public PadButtonUI() {
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		c.setBorder(new EmptyBorder(new Insets(3, 6, 3, 6)));
		// Not opaque, so the parent shows through in the corners outside the rounded shape.
		c.setOpaque(false);
	}

	/**
	 * The shape is one pixel smaller than the button so the outline's right and bottom edges fall
	 * inside its bounds.
	 */
	protected Shape getShape(AbstractButton b) {
		return new RoundRectangle2D.Float(0, 0, b.getWidth() - 1, b.getHeight() - 1, 8, 8);
	}

	protected boolean isOutlineAlwaysPainted(AbstractButton b) {
		return true;
	}

	protected Color getOutlineColor(AbstractButton b) {
		return new Color(128, 128, 128);
	}
}
