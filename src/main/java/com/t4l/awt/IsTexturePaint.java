package com.t4l.awt;

import java.awt.image.BufferedImage;

/**
 * A paint that tiles an image.
 */
public interface IsTexturePaint {

	/** The tiled image. */
	public BufferedImage getImage();
}
