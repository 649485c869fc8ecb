package com.t4l;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Loads images without the image toolkits of the program (it is used before they are set
 * up, for the splash screen).
 */
public class Utilities {
	private static final Component observer = new Component() {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Loads an image and waits until it is complete.
	 *
	 * @return the image, or null if the address is null or the image could not be read
	 */
	public static Image loadImage(URL url) {
		if (url == null)
			return null;
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (tracker.isErrorID(0))
			return null;
		return image;
	}

	/**
	 * Returns the image as an ARGB <code>BufferedImage</code> (the image itself if it is
	 * already a <code>BufferedImage</code>), or null for a null image.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
