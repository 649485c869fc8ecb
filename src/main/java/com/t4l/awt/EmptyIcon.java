package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An icon that takes up space and paints nothing.
 */
public class EmptyIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	int width, height;

	/**
	 * A zero or negative size sets no image; the icon still reports that size.
	 */
	public EmptyIcon(int width, int height) {
		this.width = width;
		this.height = height;
		// a clear image of the size, for code that asks an ImageIcon for its image
		if (width > 0 && height > 0)
			setImage(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	/**
	 * Paints nothing, even where an image was set.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
	}
}
