package com.t4l.awt;

import java.awt.Graphics2D;

/**
 * An object that can paint itself into a graphics context.
 */
public interface Paintable {

	/**
	 * Paints this object.
	 * 
	 * @param g
	 *          the graphics to paint into.
	 * @param useUpperLeft
	 *          true to paint so the upper-left corner of this object lands at (0,0); false to paint
	 *          it at its own position.
	 */
	public void paint(Graphics2D g, boolean useUpperLeft);

	/** The width, in pixels, painted by this object. */
	public int getWidth();

	/** The height, in pixels, painted by this object. */
	public int getHeight();
}
