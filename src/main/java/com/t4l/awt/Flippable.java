package com.t4l.awt;

import java.awt.geom.Rectangle2D;

/**
 * An object that can be mirrored.
 */
public interface Flippable {

	/** Mirrors left to right within the given rectangle. */
	public void flipHorizontal(Rectangle2D r);

	/** Mirrors top to bottom within the given rectangle. */
	public void flipVertical(Rectangle2D r);
}
