/*
 * Reveals a second image through a mask of tiles: the frame is cut into a grid of square tiles,
 * and one shape per tile grows from the tile's centre as progress rises. Between the ends, the
 * first image is painted in full, and then the second is painted clipped to the union of the
 * shapes. At progress 1 the second image is painted without a mask, and at 0 it is not painted at
 * all. The BufferedImage entry point wraps both images in reusable holders and goes through the
 * Paintable entry point.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The frame is cut into square tiles; in each tile a shape (square, circle or
 * diamond) grows from the tile's centre and shows the second image, until the
 * shapes cover every tile.
 */
public class TiledShapeTransitions implements TransitionRenderer {
	private static Strings strings = new Strings("com/t4l/transition/DefaultTransitions");
	public static final String
		SQUARES = strings.get("tiledSquares"),
		CIRCLES = strings.get("tiledCircles"),
		DIAMONDS = strings.get("tiledDiamonds"),
		OPTION_SMALL = strings.get("optionSmall"),
		OPTION_LARGE = strings.get("optionLarge");

	public String[] getNames(boolean includeRasterTransitions) {
		return new String[] { SQUARES, CIRCLES, DIAMONDS };
	}

	public int getEstimatedPerformance(String name, String options) {
		return MEDIUM;
	}

	public String[] getOptions(String name) {
		// Every name takes the same two options, whatever name is given.
		return new String[] { OPTION_SMALL, OPTION_LARGE };
	}

	public void prepareTransition(String typeName, String options, Dimension size) {
	}

	public void finishedTransition(String typeName, String options, Dimension size) {
	}

	BRepaintable p1 = new BRepaintable();
	BRepaintable p2 = new BRepaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2,
			String name, String options, float part, boolean entireRect) {
		return paintTransition(g, p1.setBufferedImage(img1), p2.setBufferedImage(img2), name,
				options, part, entireRect);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String name,
			String options, float part, boolean entireRect) {
		int w = img1.getWidth();
		int h = img1.getHeight();
		Rectangle all = new Rectangle(0, 0, w, h);
		Shape oldClip = g.getClip();
		// Each later clip intersects with this one, so nothing is drawn outside the frame.
		g.clip(all);
		if (part < 1)
			img1.paint(g, true);
		if (part > 0) {
			if (part < 1) {
				// Any option other than large, null included, gives 40-pixel tiles.
				int tile = OPTION_LARGE.equals(options) ? 80 : 40;
				g.clip(createMask(name, w, h, tile, part));
			}
			img2.paint(g, true);
		}
		g.setClip(oldClip);
		return all;
	}

	/** The union of the grown shapes of every tile. */
	static Shape createMask(String name, int w, int h, int tile, float part) {
		GeneralPath path = new GeneralPath();
		// The grid starts at 0 and steps by the tile size, so the last row and column can pass the
		// edge; for example, w=100 with tile 40 puts tiles at 0, 40 and 80, and the frame clip
		// trims the excess.
		for (int y = 0; y < h; y += tile) {
			for (int x = 0; x < w; x += tile) {
				double cx = x + tile / 2.0, cy = y + tile / 2.0;
				Shape s;
				if (CIRCLES.equals(name)) {
					// radius reaches the tile's corners at part 1
					double r = part * tile / Math.sqrt(2);
					s = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
				} else if (DIAMONDS.equals(name)) {
					// At part 1 each vertex is a full tile from the centre, so for tile 40 the
					// edges pass through the tile corners, where |dx|+|dy| is 20+20=40.
					double r = part * tile;
					GeneralPath d = new GeneralPath();
					d.moveTo((float) cx, (float) (cy - r));
					d.lineTo((float) (cx + r), (float) cy);
					d.lineTo((float) cx, (float) (cy + r));
					d.lineTo((float) (cx - r), (float) cy);
					d.closePath();
					s = d;
				} else {
					// The half-side is part times half a tile, so the square fills its tile
					// exactly at part 1.
					double r = part * tile / 2.0;
					s = new Rectangle2D.Double(cx - r, cy - r, 2 * r, 2 * r);
				}
				// The shapes are appended without joining, so each stays a separate closed
				// outline.
				path.append(s, false);
			}
		}
		// The Area turns the collected outlines into a single region that serves as the clip.
		return new Area(path);
	}
}
