package com.t4l.swing;

import com.t4l.image.BufferedImagePaintable;

import java.awt.image.BufferedImage;

/**
 * A scrollable, zoomable view of one image.
 */
public class BufferedImagePanel extends ScrollablePaintable {
	public BufferedImagePanel() {
		super();
	}

	public BufferedImagePanel(BufferedImage image) {
		this();
		setImage(image);
	}

	public void setImage(BufferedImage image) {
		setPaintable(image == null ? null : new BufferedImagePaintable(image));
	}

	public BufferedImage getImage() {
		Object p = getPaintable();
		return p instanceof BufferedImagePaintable ? ((BufferedImagePaintable) p).getBufferedImage() : null;
	}
}
