/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** An image wrapped on objects. */
public class Texture {
	final int width, height;

	final int[] pixels;

	/** Reads the image file; an unreadable file gives a 1x1 white texture. */
	public Texture(String file) {
		BufferedImage bi = null;
		try {
			bi = ImageIO.read(new File(file));
		} catch (IOException e) {
		}
		if (bi == null) {
			width = height = 1;
			pixels = new int[] { 0xffffff };
			return;
		}
		width = bi.getWidth();
		height = bi.getHeight();
		pixels = bi.getRGB(0, 0, width, height, null, 0, width);
	}

	/** The RGB color at texture coordinates (wrapped into 0..1). */
	int sample(float u, float v) {
		u -= (float) Math.floor(u);
		v -= (float) Math.floor(v);
		int x = Math.min(width - 1, (int) (u * width));
		int y = Math.min(height - 1, (int) (v * height));
		return pixels[y * width + x] & 0xffffff;
	}
}
