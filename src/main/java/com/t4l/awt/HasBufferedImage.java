package com.t4l.awt;

import java.awt.image.BufferedImage;

/**
 * An object backed by a BufferedImage.
 */
public interface HasBufferedImage {

	public BufferedImage getBufferedImage();

	/**
	 * Replaces the image the object is backed by.
	 */
	public void setBufferedImage(BufferedImage bi);
}
