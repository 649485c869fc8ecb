package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Chooses one palette for a set of images (such as the frames of an
 * animation): add the images, reduce to a number of colors, then take the
 * color model.
 */
public class ColorReducer {
	/**
	 * Every added image goes into this one tree, so the palette covers all the frames.
	 */
	ColorTree tree = new ColorTree();

	public ColorReducer() {
	}

	/** Adds the colors of an image. */
	public void addImage(BufferedImage bi) {
		tree.addImage(bi);
	}

	/** Keeps at most this many colors (2 to 256). */
	public void reduceTo(int colors) {
		// Out-of-range counts are clamped, not rejected: 1 becomes 2 and 300 becomes 256.
		tree.reduceTo(Math.max(2, Math.min(256, colors)));
	}

	/**
	 * The palette.
	 * 
	 * @param transparent
	 *          true to include a transparent color.
	 */
	public IndexColorModel getIndexColorModel(boolean transparent) {
		return tree.getIndexColorModel(transparent);
	}
}
