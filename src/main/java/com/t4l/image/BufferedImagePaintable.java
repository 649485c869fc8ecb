package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A Paintable that draws a BufferedImage at (0,0).
 */
public class BufferedImagePaintable implements Paintable {

	/** The image painted; may be replaced with setBufferedImage. */
	public BufferedImage image;

	public BufferedImagePaintable() {
	}

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Changes the image painted.
	 * 
	 * @return this object, so it can be passed on in the same call.
	 */
	public BufferedImagePaintable setBufferedImage(BufferedImage image) {
		this.image = image;
		return this;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	/**
	 * useUpperLeft is not used. The image is always drawn at (0,0), and a null image paints
	 * nothing.
	 */
	public void paint(Graphics2D g, boolean useUpperLeft) {
		if (image != null)
			g.drawImage(image, 0, 0, null);
	}

	public int getWidth() {
		// With no image, the size is 0 by 0.
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}
}
