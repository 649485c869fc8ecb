package com.t4l.ib.painttools;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A paint tool that paints a stroke from one point to the next.
 */
public abstract class Painter {

	/** Fast rendering. */
	public static final int QUALITY_FAST = 0;

	/** Antialiased, interpolated rendering. */
	public static final int QUALITY_HIGH = 1;

	/** Paints the segment from (x1,y1) to (x2,y2) into the image. */
	public abstract void filter(BufferedImage img, double x1, double y1, double x2, double y2);

	/** Paints the segment from (x1,y1) to (x2,y2) with the graphics. */
	public abstract void filter(Graphics2D g, double x1, double y1, double x2, double y2);

	/** Starts a new stroke. */
	public abstract void reset();

	/** The paint of the tool. */
	public abstract void setColor(Paint p);

	/**
	 * Sets the rendering hints of a graphics for a quality.
	 * 
	 * @param quality
	 *          QUALITY_FAST or QUALITY_HIGH.
	 */
	public static void setQuality(Graphics2D g, int quality) {
		if (quality >= QUALITY_HIGH) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		} else {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
	}
}
