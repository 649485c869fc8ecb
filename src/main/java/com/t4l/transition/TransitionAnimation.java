package com.t4l.transition;

import com.t4l.animation.AbstractAnimation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An animation of one transition between two images, played at a fixed frame
 * rate: the first frame shows the first image, the last transition frame the
 * second image, which is then held for the end delay.
 */
public abstract class TransitionAnimation extends AbstractAnimation {
	/** Frames per second of the transition part. */
	public static final int FPS = 20;

	Dimension size;
	String transitionName;
	String option;
	float duration;
	float endDelay;
	int fps = FPS;
	boolean prepared = false;

	public TransitionAnimation(Dimension size, String name, String option, float duration,
			float endDelay) {
		// Copied, so later changes to the caller's Dimension do not resize the animation.
		this.size = new Dimension(size);
		this.transitionName = name;
		this.option = option;
		// Negative times count as 0.
		this.duration = Math.max(0, duration);
		this.endDelay = Math.max(0, endDelay);
		setName(name);
	}

	/** The image the transition starts from at the given frame. */
	public abstract BufferedImage getImage1(int frame);

	/** The image the transition ends on at the given frame. */
	public abstract BufferedImage getImage2(int frame);

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	/** The number of frames of the transition itself, both ends included. */
	int getTransitionFrameCount() {
		// For 1.5 seconds at 20 fps this is 31 frames, 0 to 30; a zero duration still gives the
		// two ends.
		return Math.max(2, Math.round(duration * fps) + 1);
	}

	public int getFrameCount() {
		// Any end delay adds one frame, which holds the second image.
		return getTransitionFrameCount() + (endDelay > 0 ? 1 : 0);
	}

	public int getPreferredTimeScale() {
		return 600;
	}

	public int getFrameLength(int frame, int timeScale) {
		int n = getTransitionFrameCount();
		if (frame >= n)
			return (int) (endDelay * timeScale + .5);
		// At time scale 600 and 20 fps a frame lasts 30; a 2 second end delay lasts 1200.
		return (int) ((double) timeScale / fps + .5);
	}

	public boolean canAdjustFps() {
		return true;
	}

	public void setFps(int fps) {
		if (fps <= 0)
			throw new IllegalArgumentException("The frame rate must be positive (" + fps + ").");
		this.fps = fps;
	}

	/** How far into the transition the frame is, from 0 to 1. */
	public float getPart(int frame) {
		int n = getTransitionFrameCount();
		if (frame >= n - 1)
			return 1;
		if (frame <= 0)
			return 0;
		// With 31 frames, frame 15 is part .5.
		return ((float) frame) / (n - 1);
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		BufferedImage img1 = getImage1(frame);
		BufferedImage img2 = getImage2(frame);
		Rectangle all = new Rectangle(0, 0, size.width, size.height);
		float part = getPart(frame);
		// the two ends are the images themselves, whatever the transition draws there
		if (part <= 0 || transitionName == null) {
			g.drawImage(part <= 0 ? img1 : img2, 0, 0, null);
			return new Rectangle[] { all };
		}
		if (part >= 1) {
			g.drawImage(img2, 0, 0, null);
			// Finished once, on the first frame at part 1, and only if it was prepared, so each
			// prepare has one finish.
			if (prepared) {
				TransitionManager.finishedTransition(transitionName, option, size);
				prepared = false;
			}
			return new Rectangle[] { all };
		}
		// Prepared on the first frame between the ends, not in the constructor.
		if (!prepared) {
			TransitionManager.prepareTransition(transitionName, option, size);
			prepared = true;
		}
		// on a copy, so a clip the renderer sets does not carry over to the next frame
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle r = TransitionManager.paintTransition(g2, img1, img2, transitionName, option,
				part, true);
		g2.dispose();
		if (r == null) {
			// no renderer for this name: cut straight to the second image
			g.drawImage(img2, 0, 0, null);
			r = all;
		}
		return new Rectangle[] { r };
	}
}
