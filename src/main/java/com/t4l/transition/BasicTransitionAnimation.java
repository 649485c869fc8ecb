/*
 * Wraps two fixed images as a TransitionAnimation: the frame size is taken from the first image,
 * and every frame returns the same two images whatever frame index is asked for.
 */
package com.t4l.transition;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class BasicTransitionAnimation extends TransitionAnimation {

	BufferedImage img1;
	BufferedImage img2;

	public BasicTransitionAnimation(
		BufferedImage img1, BufferedImage img2,
		String name, String option,
		float duration, float endDelay) {
		super(
			new java.awt.Dimension(img1.getWidth(), img1.getHeight()),
			name, option, duration, endDelay);
		this.img1 = img1;
		this.img2 = img2;
	}

	public BufferedImage getImage1(int frame) {
		return img1;
	}

	public BufferedImage getImage2(int frame) {
		return img2;
	}
}
