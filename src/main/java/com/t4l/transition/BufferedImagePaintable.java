package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A reusable Paintable for the transition renderers: it paints the image it was last given at
 * 0,0, so one instance serves every frame of a transition.
 */
class BufferedImagePaintable implements Paintable {
	BufferedImage image;

	public BufferedImagePaintable() {
	}

	public BufferedImagePaintable(BufferedImage bi) {
		image = bi;
	}

	/** Points this paintable at another image and returns it, for inline use. */
	public BufferedImagePaintable setBufferedImage(BufferedImage bi) {
		image = bi;
		return this;
	}

	public int getWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	public void paint(Graphics2D g, boolean highQuality) {
		if (image != null)
			g.drawImage(image, 0, 0, null);
	}
}
