package com.t4l.swing;

import com.t4l.image.BufferedImagePaintable;

import java.awt.image.BufferedImage;

/**
 * A scrollable, zoomable view of one image.
 */
public class BufferedImagePanel extends ScrollablePaintable {
	public void setImage(BufferedImage image) {
		// A null image clears the view rather than wrapping null.
		setPaintable(image == null ? null : new BufferedImagePaintable(image));
	}
}
