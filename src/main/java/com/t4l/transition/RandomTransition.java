/*
 * Plays a transition picked at random from those TransitionManager lists with fast or medium
 * performance, along with a random one of its options. The pick is held in two fields from
 * prepareTransition until finishedTransition, and every call in between goes to the picked
 * renderer with the picked name and option, whatever name and options the caller passed. If
 * painting starts before any prepare, the first paint call prepares. If no renderer is available,
 * painting cuts between the two images.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Plays one of the other fast or medium transitions, with one of its options,
 * chosen at random when the transition is prepared (or first painted).
 */
public class RandomTransition implements TransitionRenderer {
	/**
	 * This class reads its name from the same bundle that DefaultTransitions uses.
	 */
	private static Strings strings = new Strings("com/t4l/transition/DefaultTransitions");
	public static final String RANDOM = strings.get("random");

	Random random = new Random();
	/**
	 * A null value here means no pick is current, and the next paint will choose one.
	 */
	String chosenName;
	String chosenOption;

	public String[] getNames(boolean includeRasterTransitions) {
		return new String[] { RANDOM };
	}

	public int getEstimatedPerformance(String name, String options) {
		return MEDIUM;
	}

	public String[] getOptions(String name) {
		return new String[0];
	}

	private void choose() {
		String[] names = TransitionManager.getNames(false, true, new int[] {
				TransitionRenderer.FAST, TransitionRenderer.MEDIUM });
		// With no candidates, both fields are cleared, so painting falls back to a cut.
		if (names.length == 0) {
			chosenName = null;
			chosenOption = null;
			return;
		}
		chosenName = names[random.nextInt(names.length)];
		String[] options = TransitionManager.getOptions(chosenName);
		// A transition with a null or empty option list is played with a null option.
		chosenOption = (options == null || options.length == 0) ? null : options[random
				.nextInt(options.length)];
	}

	private TransitionRenderer getChosenRenderer() {
		// The renderer is found by looking up the picked name in TransitionManager's map.
		return chosenName == null ? null : (TransitionRenderer) TransitionManager.map.get(chosenName);
	}

	/** Chooses and prepares a transition if none was prepared before painting. */
	private TransitionRenderer getPreparedRenderer(int w, int h) {
		if (chosenName == null)
			prepareTransition(RANDOM, null, new Dimension(w, h));
		return getChosenRenderer();
	}

	public void prepareTransition(String typeName, String options, Dimension size) {
		// Each prepare makes a new pick, replacing any earlier one.
		choose();
		TransitionRenderer r = getChosenRenderer();
		if (r != null)
			r.prepareTransition(chosenName, chosenOption, size);
	}

	public void finishedTransition(String typeName, String options, Dimension size) {
		TransitionRenderer r = getChosenRenderer();
		if (r != null)
			r.finishedTransition(chosenName, chosenOption, size);
		// Clearing the pick makes the next paint or prepare choose again.
		chosenName = null;
		chosenOption = null;
	}

	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2,
			String name, String options, float part, boolean entireRect) {
		TransitionRenderer r = getPreparedRenderer(img1.getWidth(), img1.getHeight());
		if (r == null) {
			// The fallback cut shows the first image until progress reaches 1, then the second.
			g.drawImage(part < 1 ? img1 : img2, 0, 0, null);
			return new Rectangle(0, 0, img1.getWidth(), img1.getHeight());
		}
		return r.paintTransition(g, img1, img2, chosenName, chosenOption, part, entireRect);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, String name,
			String options, float part, boolean entireRect) {
		TransitionRenderer r = getPreparedRenderer(img1.getWidth(), img1.getHeight());
		if (r == null) {
			(part < 1 ? img1 : img2).paint(g, true);
			return new Rectangle(0, 0, img1.getWidth(), img1.getHeight());
		}
		return r.paintTransition(g, img1, img2, chosenName, chosenOption, part, entireRect);
	}
}
