/*
 * Renders a text box's effect as a sequence of frames at a frame rate that can be changed. Each
 * frame paints the optional background image, then the effect under the stored transform, then the
 * optional foreground image. Frame count and per-frame lengths come from the duration in seconds
 * and fps. paint maps the frame index to an effect progress from 0 to 1 and hands the drawing to
 * TextEffectManager.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class TextEffectAnimation implements Animation {
	int fps = 24;

	float duration;
	VisualTextBox textBox;
	Paintable background;
	Paintable foreground;
	String effectName;
	String effectOption;

	public TextEffectAnimation(BufferedImage background, VisualTextBox textBox, String effectName, String effectOption, float duration) {
		this(background, null, textBox, effectName, effectOption, duration);
	}

	public TextEffectAnimation(BufferedImage background, BufferedImage foreground, VisualTextBox textBox, String effectName, String effectOption, float duration) {
		if (background != null) {
			setBackground(new BufferedImagePaintable(background));
		}
		if (foreground != null) {
			setForeground(new BufferedImagePaintable(foreground));
		}
		this.textBox = textBox;
		this.effectName = effectName;
		this.effectOption = effectOption;
		this.duration = duration;
	}

	public void setBackground(Paintable p) {
		background = p;
	}

	public void setForeground(Paintable p) {
		foreground = p;
	}

	public boolean canAdjustFps() {
		return true;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public int getFrameCount() {
		// Rounds duration times fps to the nearest whole frame before the exactness check below.
		int i = (int)(duration * fps + 0.5f);
		if (i * fps == duration) {
			return i;
		}
		return i + 1;
	}

	public int getFrameLength(int which, int timescale) {
		int i;
		if (timescale == fps) {
			i = 1;
		} else {
			// When the timescale differs from fps, this frame's length is the ideal end time of
			// the frame minus the recursively computed lengths of all earlier frames. This keeps
			// the running integer total close to real time. At fps 24 and timescale 600, frame 0
			// gets (0 + 1/24 - 0) * 600 = 25 ticks.
			double sum = 0.0;
			double incr = 1.0 / fps;
			int intSum = 0;
			for (int index = 0; index < which; index++) {
				sum += incr;
				intSum += getFrameLength(index, timescale);
			}
			double duration = sum + incr - (double)intSum / timescale;
			i = (int)(duration * timescale);
			// A negative remainder is replaced by one tick.
			if (i < 0) {
				i = 1;
			}
		}
		return i;
	}

	public int getHeight() {
		// Output height is the canvas height times the transform's vertical scale, rounded, so it
		// follows setTransform; getWidth does the same horizontally.
		return (int)(0.5 + textBox.getCanvas().getHeight() * transform.getScaleY());
	}

	public double getLength() {
		return duration;
	}

	String name = "Untitled";

	public String getName() {
		return name;
	}

	public int getPreferredTimeScale() {
		return fps;
	}

	public int getWidth() {
		return (int)(0.5 + textBox.getCanvas().getWidth() * transform.getScaleX());
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	public boolean isRenameable() {
		return false;
	}

	/**
	 * setTransform copies values into this instance rather than replacing it, so later changes to
	 * the caller's transform do not affect the animation.
	 */
	AffineTransform transform = new AffineTransform();

	public void setTransform(AffineTransform t) {
		transform.setTransform(t);
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		paintBackground(g, frame);
		// Frame 0 maps to progress 0 and the last frame to progress 1, with even steps between.
		float progress = (float)frame / (getFrameCount() - 1);
		AffineTransform oldT = g.getTransform();
		// Only the text effect is drawn under the stored transform. The previous transform is
		// restored before the foreground, and the background is painted before the transform is
		// applied.
		g.transform(transform);
		TextEffectManager.paintTextEffect(g, textBox, effectName, effectOption, progress);
		g.setTransform(oldT);
		paintForeground(g, frame);
		// The whole output area is reported as changed for every frame.
		return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
	}

	public void setFps(int i) {
		fps = i;
	}

	/**
	 * Returns whether the name changed; an equal name leaves it as it is and returns false.
	 */
	public boolean setName(String s) {
		if (name.equals(s)) {
			return false;
		} else {
			name = s;
			return true;
		}
	}

	public void paintBackground(Graphics2D g, int frame) {
		if (background != null) {
			background.paint(g, true);
		}
	}
	
	public void paintForeground(Graphics2D g, int frame) {
		if (foreground != null) {
			foreground.paint(g, true);
		}
	}
}
