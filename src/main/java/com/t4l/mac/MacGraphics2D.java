package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Prepares graphics for the Mac, whose renderer measures text with fractional widths: there the
 * graphics is set to fractional metrics so that layout matches what is drawn. Elsewhere the
 * graphics is returned as it is.
 */
public class MacGraphics2D {
	/**
	 * This is read once, when the class loads. A missing os.name counts as not Mac.
	 */
	private static final boolean mac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	private MacGraphics2D() {
	}

	public static Graphics2D filter(Graphics2D g) {
		// A null graphics is returned as it is.
		if (mac && g != null)
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return g;
	}
}
