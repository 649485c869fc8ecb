package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A reusable Paintable that paints whatever BufferedImage it was last given, at 0,0.
 */
class BRepaintable implements Paintable {
	/**
	 * Null until set; without an image the size is 0 by 0 and painting draws nothing.
	 */
	BufferedImage image;

	/** Points this paintable at another image and returns it, for inline use. */
	public BRepaintable setBufferedImage(BufferedImage bi) {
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
