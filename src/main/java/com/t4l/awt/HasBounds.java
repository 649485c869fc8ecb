package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An object with rectangular bounds.
 */
public interface HasBounds {

	/**
	 * The rectangle the object occupies.
	 */
	public Rectangle2D getBounds();

	/** The center of the bounds. */
	public Point2D getCenter();
}
