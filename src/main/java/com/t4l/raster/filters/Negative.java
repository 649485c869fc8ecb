/*
 * Flips each pixel's red, green and blue while keeping its alpha, working through the image one
 * row at a time in a single reused buffer.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Inverts the colors of an image, keeping its transparency.
 */
public class Negative extends ImageFilter {
	private static final long serialVersionUID = 1L;

	public String getName() {
		return "fxNegative";
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			// Each pixel keeps its top byte (alpha) and takes the complement of its low 24 bits,
			// so 0x80FF0000 becomes 0x8000FFFF.
			for (int x = 0; x < w; x++)
				row[x] = (row[x] & 0xff000000) | (~row[x] & 0x00ffffff);
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	/**
	 * The filter has no settings, so a fresh instance is a full copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new Negative();
	}
}
