/*
 * Stand-in for the jPCT 3D engine class of the same name (com.threed.jpct, a closed-source
 * renderer that is not served by any registry). Only the members the project calls, with a
 * plain software renderer behind them.
 */
package com.threed.jpct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The picture a world is drawn into, with a depth buffer. Drawing goes to a
 * back buffer; update() shows it.
 */
public class FrameBuffer {
	final int width, height;

	final int[] back;

	final float[] depth;

	final BufferedImage image;

	int renderer = 1;

	boolean boundingBoxMode = true;

	/**
	 * @param sampling
	 *          the oversampling mode; 0 for none.
	 */
	public FrameBuffer(int width, int height, int sampling) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		back = new int[this.width * this.height];
		depth = new float[this.width * this.height];
		image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
	}

	/** Picks the renderer; 1 is the software renderer, the only one there is. */
	public void enableRenderer(int renderer) {
		this.renderer = renderer;
	}

	/** Whether objects are tested by their bounding boxes before drawing; kept only. */
	public void setBoundingBoxMode(boolean b) {
		boundingBoxMode = b;
	}

	/** Prepares the buffer for fast access; the buffer is always an int array here. */
	public void optimizeBufferAccess() {
	}

	/** Fills the back buffer with a color and empties the depth buffer. */
	public void clear(Color c) {
		java.util.Arrays.fill(back, c.getRGB() & 0xffffff);
		java.util.Arrays.fill(depth, Float.MAX_VALUE);
	}

	/** Shows the back buffer. */
	public void update() {
		image.setRGB(0, 0, width, height, back, 0, width);
	}

	/** Draws the shown picture at (0,0). */
	public void display(Graphics g) {
		g.drawImage(image, 0, 0, null);
	}

	/** Fills a triangle, perspective-correct, keeping the nearest surface. */
	void drawTriangle(World.Triangle t) {
		int minX = (int) Math.max(0, Math.floor(Math.min(t.x[0], Math.min(t.x[1], t.x[2]))));
		int maxX = (int) Math.min(width - 1, Math.ceil(Math.max(t.x[0], Math.max(t.x[1], t.x[2]))));
		int minY = (int) Math.max(0, Math.floor(Math.min(t.y[0], Math.min(t.y[1], t.y[2]))));
		int maxY = (int) Math.min(height - 1, Math.ceil(Math.max(t.y[0], Math.max(t.y[1], t.y[2]))));
		float area = (t.x[1] - t.x[0]) * (t.y[2] - t.y[0]) - (t.x[2] - t.x[0]) * (t.y[1] - t.y[0]);
		if (Math.abs(area) < 1e-6)
			return;
		float[] iz = new float[] { 1 / t.z[0], 1 / t.z[1], 1 / t.z[2] };
		for (int py = minY; py <= maxY; py++) {
			float cy = py + 0.5f;
			for (int px = minX; px <= maxX; px++) {
				float cx = px + 0.5f;
				float w0 = ((t.x[1] - cx) * (t.y[2] - cy) - (t.x[2] - cx) * (t.y[1] - cy)) / area;
				float w1 = ((t.x[2] - cx) * (t.y[0] - cy) - (t.x[0] - cx) * (t.y[2] - cy)) / area;
				float w2 = 1 - w0 - w1;
				if (w0 < 0 || w1 < 0 || w2 < 0)
					continue;
				float invZ = w0 * iz[0] + w1 * iz[1] + w2 * iz[2];
				float z = 1 / invZ;
				int i = py * width + px;
				if (z >= depth[i])
					continue;
				depth[i] = z;
				int rgb = 0xffffff;
				if (t.texture != null) {
					float u = (w0 * t.u[0] * iz[0] + w1 * t.u[1] * iz[1] + w2 * t.u[2] * iz[2]) * z;
					float v = (w0 * t.v[0] * iz[0] + w1 * t.v[1] * iz[1] + w2 * t.v[2] * iz[2]) * z;
					rgb = t.texture.sample(u, v);
				}
				int r = Math.min(255, (int) (((rgb >> 16) & 0xff) * t.light));
				int g = Math.min(255, (int) (((rgb >> 8) & 0xff) * t.light));
				int b = Math.min(255, (int) ((rgb & 0xff) * t.light));
				back[i] = r << 16 | g << 8 | b;
			}
		}
	}
}
