package com.t4l.raster.paint;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Fills the area of one color around a point (the pixels of the same ARGB
 * value reached through their left, right, upper and lower neighbours).
 */
public class FloodFiller {

	/** Fills with the fill color. */
	public static final int FILL_TYPE_SOLID = 0;

	/**
	 * quickFill is static and does not read this setting.
	 */
	int fillType = FILL_TYPE_SOLID;

	Color fillColor = Color.black;

	public FloodFiller() {
	}

	public void setFillType(int type) {
		fillType = type;
	}

	public void setFillColor(Color c) {
		fillColor = c;
	}

	/**
	 * Replaces the area of the color at (x,y) with another ARGB color. A point
	 * outside the image, or already of that color, changes nothing.
	 * 
	 * @return the number of pixels changed.
	 */
	public static int quickFill(BufferedImage bi, int x, int y, int argb) {
		int w = bi.getWidth(), h = bi.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h)
			return 0;
		int[] p = new int[w * h];
		bi.getRGB(0, 0, w, h, p, 0, w);
		int target = p[y * w + x];
		// Required: filled pixels would still match the target, and the fill would never end.
		if (target == argb)
			return 0;
		int count = 0;
		// a stack of seeds; each seed fills its whole row span and queues the rows around it
		int[] stack = new int[64];
		int top = 0;
		stack[top++] = y * w + x;
		while (top > 0) {
			// A seed may already be filled by an earlier span; such seeds are skipped.
			int i = stack[--top];
			if (p[i] != target)
				continue;
			int row = i / w;
			int left = i, right = i;
			int rowStart = row * w, rowEnd = rowStart + w - 1;
			// Extends the span over the target color, stopping at the row's edges.
			while (left > rowStart && p[left - 1] == target)
				left--;
			while (right < rowEnd && p[right + 1] == target)
				right++;
			for (int k = left; k <= right; k++) {
				p[k] = argb;
				count++;
			}
			// d = -1 looks at the row above, d = 1 at the row below, only under the span just
			// filled; pixels beyond it are reached from their own spans.
			for (int d = -1; d <= 1; d += 2) {
				int r = row + d;
				if (r < 0 || r >= h)
					continue;
				boolean inSpan = false;
				for (int k = left; k <= right; k++) {
					int j = k + d * w;
					// One seed for each run of target pixels, not one per pixel, keeps the stack
					// small.
					if (p[j] == target) {
						if (!inSpan) {
							// The stack doubles when full, so any image size fits.
							if (top == stack.length) {
								int[] s = new int[stack.length * 2];
								System.arraycopy(stack, 0, s, 0, top);
								stack = s;
							}
							stack[top++] = j;
							inSpan = true;
						}
					} else {
						inSpan = false;
					}
				}
			}
		}
		// Written back only once, after the whole area is filled.
		bi.setRGB(0, 0, w, h, p, 0, w);
		return count;
	}
}
