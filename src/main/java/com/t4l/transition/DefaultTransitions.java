/*
 * Paints a transition from one image to another as a function of progress, for the iris, box,
 * split and uncover transitions. The BufferedImage entry point wraps both images in reusable
 * holders and hands off to the Paintable entry point, which does all the drawing. Progress at or
 * below 0 shows only the first image, and at or above 1 only the second. Uncover slides the first
 * image away over the second. The other transitions paint the first image in full, then the second
 * through a centred reveal shape whose size scales with progress.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * Shape-revealing transitions: the second image is shown through a clip that
 * grows (iris, box, split) or the first image moves off to uncover it.
 */
public class DefaultTransitions implements TransitionRenderer {
	/**
	 * Names and options are the bundle's strings, and every later comparison matches against these
	 * same values.
	 */
	private static Strings strings = new Strings("com/t4l/transition/DefaultTransitions");
	public static final String
		IRIS = strings.get("iris"),
		BOX = strings.get("box"),
		SPLIT = strings.get("split"),
		UNCOVER = strings.get("uncover"),
		OPTION_LEFT = strings.get("optionLeft"),
		OPTION_RIGHT = strings.get("optionRight"),
		OPTION_UP = strings.get("optionUp"),
		OPTION_DOWN = strings.get("optionDown"),
		OPTION_HORIZONTAL = strings.get("optionHorizontal"),
		OPTION_VERTICAL = strings.get("optionVertical");

	public String[] getNames(boolean includeRasterTransitions) {
		return new String[] { IRIS, BOX, SPLIT, UNCOVER };
	}

	public int getEstimatedPerformance(String name, String options) {
		return FAST;
	}

	public String[] getOptions(String name) {
		if (UNCOVER.equals(name))
			return new String[] { OPTION_LEFT, OPTION_RIGHT, OPTION_UP, OPTION_DOWN };
		if (SPLIT.equals(name))
			return new String[] { OPTION_HORIZONTAL, OPTION_VERTICAL };
		return new String[0];
	}

	public void prepareTransition(String typeName, String options, Dimension size) {
	}

	public void finishedTransition(String typeName, String options, Dimension size) {
	}

	/**
	 * Holders that the BufferedImage overload re-points on each call, so that images can go
	 * through the Paintable overload.
	 */
	BRepaintable p1 = new BRepaintable();
	BRepaintable p2 = new BRepaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2,
			String name, String options, float part, boolean entireRect) {
		return paintTransition(g, p1.setBufferedImage(img1), p2.setBufferedImage(img2), name,
				options, part, entireRect);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String name,
			String options, float part, boolean entireRect) {
		// The frame size comes from the first image, and the second is painted into that same
		// rectangle.
		int w = img1.getWidth();
		int h = img1.getHeight();
		Rectangle all = new Rectangle(0, 0, w, h);
		Shape oldClip = g.getClip();
		if (part <= 0) {
			g.clip(all);
			img1.paint(g, true);
			g.setClip(oldClip);
			return all;
		}
		if (part >= 1) {
			g.clip(all);
			img2.paint(g, true);
			g.setClip(oldClip);
			return all;
		}
		if (UNCOVER.equals(name)) {
			// Any option other than right, up or down falls to the last branch and slides left;
			// for example, w=400 and part=0.25 give dx=-100.
			int dx = 0, dy = 0;
			if (OPTION_RIGHT.equals(options))
				dx = (int) (w * part + .5);
			else if (OPTION_UP.equals(options))
				dy = -(int) (h * part + .5);
			else if (OPTION_DOWN.equals(options))
				dy = (int) (h * part + .5);
			else
				dx = -(int) (w * part + .5);
			// The second image goes down first, so the shifted first image covers it except for
			// the strip it has uncovered.
			g.clip(all);
			img2.paint(g, true);
			g.translate(dx, dy);
			img1.paint(g, true);
			g.translate(-dx, -dy);
			g.setClip(oldClip);
			return all;
		}
		Shape reveal;
		double cx = w / 2.0, cy = h / 2.0;
		if (IRIS.equals(name)) {
			// at part 1 the circle reaches the corners
			double r = part * Math.sqrt(cx * cx + cy * cy);
			// For example, w=300 and h=400 give cx=150, cy=200 and a half-diagonal of 250, so at
			// part 0.5 the radius is 125.
			reveal = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
		} else if (BOX.equals(name)) {
			double rw = w * part, rh = h * part;
			reveal = new java.awt.geom.Rectangle2D.Double(cx - rw / 2, cy - rh / 2, rw, rh);
		} else if (SPLIT.equals(name)) {
			// Horizontal grows a full-width band from the vertical centre, and any other option
			// grows a full-height band from the horizontal centre.
			if (OPTION_HORIZONTAL.equals(options)) {
				double rh = h * part;
				reveal = new java.awt.geom.Rectangle2D.Double(0, cy - rh / 2, w, rh);
			} else {
				double rw = w * part;
				reveal = new java.awt.geom.Rectangle2D.Double(cx - rw / 2, 0, rw, h);
			}
		} else {
			// A name outside this renderer's four names is refused here rather than drawn as a
			// cut.
			throw new IllegalArgumentException("This transitions plug-in doesn't support the \""
					+ name + "\" transition.");
		}
		g.clip(all);
		img1.paint(g, true);
		g.setClip(oldClip);
		// Graphics.clip intersects with the current clip, so the old clip is restored first and
		// then narrowed to the frame and the reveal shape.
		g.clip(all);
		g.clip(reveal);
		img2.paint(g, true);
		g.setClip(oldClip);
		return all;
	}
}
