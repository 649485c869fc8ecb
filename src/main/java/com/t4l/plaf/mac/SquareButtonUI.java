package com.t4l.plaf.mac;

import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;

/**
 * A square-cornered toolbar button UI in the style of Mac OS X toolbars.
 */
public class SquareButtonUI extends AbstractButtonUI {
	final boolean outlineAlwaysPainted;
	final boolean dark;

	/**
	 * @param outlineAlwaysPainted whether the outline shows even when the mouse is elsewhere
	 * @param dark whether the outline uses a dark grey instead of the light blue-grey
	 */
	public SquareButtonUI(boolean outlineAlwaysPainted, boolean dark) {
		this.outlineAlwaysPainted = outlineAlwaysPainted;
		this.dark = dark;
	}

	/**
	 * One pixel smaller than the button so the outline's right and bottom edges fall inside its
	 * bounds.
	 */
	protected Shape getShape(AbstractButton b) {
		return new Rectangle2D.Float(0, 0, b.getWidth() - 1, b.getHeight() - 1);
	}

	/**
	 * Either is enough: the base class may still ask for the outline when outlineAlwaysPainted is
	 * false.
	 */
	protected boolean isOutlineAlwaysPainted(AbstractButton b) {
		return outlineAlwaysPainted || super.isOutlineAlwaysPainted(b);
	}

	protected Color getOutlineColor(AbstractButton b) {
		return dark ? new Color(96, 96, 96) : new Color(167, 179, 192);
	}
}
