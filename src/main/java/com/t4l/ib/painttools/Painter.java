package com.t4l.ib.painttools;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A paint tool that paints a stroke from one point to the next.
 */
public abstract class Painter {

	/** Antialiased, interpolated rendering. */
	public static final int QUALITY_HIGH = 1;

	/**
	 * Sets the rendering hints of a quality on a graphics: QUALITY_HIGH (or more)
	 * turns on antialiasing and interpolation; a lower quality changes nothing.
	 */
	public static void setQuality(Graphics2D g, int quality) {
		// Any quality of QUALITY_HIGH or more counts as high. The hints stay on g for later
		// drawing, and a lower quality leaves them as they were rather than turning them off.
		if (quality >= QUALITY_HIGH) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		}
	}
}
