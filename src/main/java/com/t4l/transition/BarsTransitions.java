package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 *	A TransitionRenderer that provides a "bar" transition effect.
 *
 *
 */

public class BarsTransitions implements TransitionRenderer {

	////////////////////////////////////////////////////////////////////////////
	//
	// These are used to get the names and options.
	//
	////////////////////////////////////////////////////////////////////////////

	// These get the names and options from the strings files.
	private static Strings strings = new Strings("com/t4l/transition/DefaultTransitions");
	protected final static String
		BARS                =  strings.get("bars"),
		OPTION_HORIZONTAL   =  strings.get("optionHorizontal"),
		OPTION_VERTICAL     =  strings.get("optionVertical");


	// These specify the names of the transitions that this
	// TransitionRenderer provides.
	public String[] getNames(boolean returnRasterBased) {
		return new String[] {BARS};
	}

	// The estimated performance of the transitions in this plug-in.
	public int getEstimatedPerformance(String name, String option) {
		return 0;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// This returns the possible options for the transitions.
	//
	////////////////////////////////////////////////////////////////////////////
	String[] options = new String[] {OPTION_HORIZONTAL,OPTION_VERTICAL};
	public String[] getOptions(String name) {
		return options;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// This does the actual transition.
	//
	////////////////////////////////////////////////////////////////////////////

	BufferedImagePaintable paintable1 = new BufferedImagePaintable();
	BufferedImagePaintable paintable2 = new BufferedImagePaintable();
	public java.awt.Rectangle paintTransition(java.awt.Graphics2D g2, BufferedImage img1, BufferedImage img2, String name, String option, float percent, boolean redraw) {
		return paintTransition(g2, paintable1.setBufferedImage(img1), paintable2.setBufferedImage(img2), name, option, percent, redraw);
	}

	/**
	 * Per-call scratch state kept in fields, so one instance must not paint two transitions at
	 * once.
	 */
	int width, height, runStart, runEnd, index;
	long seed = 203;
	float sample;
	public java.awt.Rectangle paintTransition(java.awt.Graphics2D g2, Paintable img1, Paintable img2, String name, String option, float percent, boolean redraw) {

		// Read before the null check below, so a null img1 throws here; ttracker must already be
		// sized by prepareTransition or the loop fails on null.
		width = img1.getWidth();
		height = img1.getHeight();

		// Draw the first image.
		if (img1 != null)
			img1.paint(g2,true);

		// Pseudo-randomly decide which rows/columns already show the second image.
		java.awt.Shape oldClip = g2.getClip();
		seed = 203;
		for(index=0;index<ttracker.length;index++) {
			// Linear congruential step on the seed; the seed restarts every frame, so each bar
			// keeps the same sample and the bars fill progressively as percent rises.
			seed = 1371*seed+122;
			// Overflow can make the product negative; flipping the sign keeps seed%2000 in 0..1999
			// so sample stays in [0, 1).
			if (seed<0)
				seed=-seed;
			sample = (float)((seed%2000))/(float)2000;
			// A bar shows the second image once percent reaches its sample, so at percent 0 only
			// bars with sample 0 switch and at percent 1 every bar does.
			ttracker[index] = (sample<=percent);
		}
		if (option.equals(OPTION_HORIZONTAL)) {
			for(index=0;index<height;) {
				// Skip bars still showing the first image, then gather the next run of consecutive
				// true bars so each run costs one clipped paint instead of one per row.
				while(index<height && !ttracker[index])
					index++;
				if (index<height) {
					runStart = index;
					while(index<height && ttracker[index])
						index++;
					runEnd = index;
					// Example: rows 3, 4 and 5 true gives runStart 3, runEnd 6 and a clip of
					// height 3.
					g2.setClip(oldClip);
					g2.clipRect(0,runStart,width,runEnd-runStart);
					img2.paint(g2,true);
				}
			}
		} else if (option.equals(OPTION_VERTICAL)) {
			for(index=0;index<width;) {
				while(index<width && !ttracker[index])
					index++;
				if (index<width) {
					runStart = index;
					while(index<width && ttracker[index])
						index++;
					runEnd = index;
					g2.setClip(oldClip);
					g2.clipRect(runStart,0,runEnd-runStart,height);
					img2.paint(g2,true);
				}
			}
		}


		g2.setClip(oldClip);

		// The whole frame is reported as changed because bars can switch anywhere.
		return new java.awt.Rectangle(0,0,width,height);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// These stuff is used for bars.
	//
	////////////////////////////////////////////////////////////////////////////
	boolean[] ttracker;
	/**
	 * One flag per row for horizontal bars and per column otherwise; the size must match the
	 * dimensions later passed to paintTransition.
	 */
	public void prepareTransition(String name, String option, Dimension d) {
		if (option.equals(OPTION_HORIZONTAL))
			ttracker = new boolean[d.height];
		else
			ttracker = new boolean[d.width];
	}
	public void finishedTransition(String name, String option, Dimension d) {
		ttracker = null;
	}

}
