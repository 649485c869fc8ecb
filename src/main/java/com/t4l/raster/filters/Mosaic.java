package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Breaks an image into square tiles, each of the average color of its pixels.
 * The amount (0 to 1) sets the tile size, from 2 to 32 pixels.
 */
public class Mosaic extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float amount;

	public Mosaic(float amount) {
		this.amount = amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	/** The side of a tile, in pixels. */
	public int getTileSize() {
		// E.g. 0.5 gives 2 + 15 = 17; out-of-range amounts are clamped first.
		return 2 + Math.round(PixelUtils.clamp(amount, 0, 1) * 30);
	}

	public String getName() {
		return "fxMosaic";
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int size = getTileSize();
		int[] p = new int[w * h];
		bi.getRGB(0, 0, w, h, p, 0, w);
		for (int ty = 0; ty < h; ty += size) {
			for (int tx = 0; tx < w; tx += size) {
				// Tiles at the right and bottom edges are cut to the image.
				int x2 = Math.min(w, tx + size), y2 = Math.min(h, ty + size);
				long a = 0, r = 0, g = 0, b = 0;
				int n = 0;
				for (int y = ty; y < y2; y++) {
					for (int x = tx; x < x2; x++) {
						int c = p[y * w + x];
						int alpha = c >>> 24;
						// colors count by their opacity, so transparent pixels do not darken the tile
						a += alpha;
						r += ((c >> 16) & 0xff) * alpha;
						g += ((c >> 8) & 0xff) * alpha;
						b += (c & 0xff) * alpha;
						n++;
					}
				}
				// A fully transparent tile stays transparent.
				int avg = 0;
				if (a > 0)
					avg = (int) (a / n) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
				for (int y = ty; y < y2; y++)
					for (int x = tx; x < x2; x++)
						p[y * w + x] = avg;
			}
		}
		bi.setRGB(0, 0, w, h, p, 0, w);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Mosaic(amount);
	}
}
