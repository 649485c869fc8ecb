package com.t4l;

import com.t4l.image.ImageUtilities;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Loads images without the image toolkits of the program (it is used before they are set
 * up, for the splash screen).
 */
public class Utilities {
	/**
	 * Loads an image and waits until it is complete.
	 *
	 * @return the image, or null if the address is null or the image could not be read
	 */
	public static Image loadImage(URL url) {
		if (url == null)
			return null;
		// The toolkit may still be loading the image here. It is returned only if
		// ImageUtilities.isLoaded accepts it.
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		return ImageUtilities.isLoaded(image) ? image : null;
	}

	/**
	 * Returns the image as an ARGB <code>BufferedImage</code> (the image itself if it is
	 * already a <code>BufferedImage</code>), or null for a null image.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		// The same object comes back, not a copy, so drawing on the result draws on the argument.
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		return ImageUtilities.createBufferedImage(image);
	}
}
