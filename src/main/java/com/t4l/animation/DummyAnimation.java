/*
 * Implements an animation either on its own or on top of a wrapped one. On its own it reports
 * 320x240, 20 frames of 10 units each at time scale 100, and no audio, and it paints a gradient
 * that changes with the frame number. When another animation is wrapped, it passes size, name,
 * time scale and audio through to that animation, but it reports one frame, whose length is the
 * whole wrapped length, and always paints frame 0.
 */
package com.t4l.animation;

import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 *  This class provides a dummy implementation to work against, or wraps
 *  another animation and shows only its first frame.
 */
public class DummyAnimation extends AbstractAnimation {

	Animation orig = null;

	public DummyAnimation() {}

	public DummyAnimation(Animation animation) {
		this.orig = animation;
	}

	Rectangle rectangle = new Rectangle(0, 0, 320, 240);

	public int getWidth() {
		if (orig != null)
			return orig.getWidth();
		return rectangle.width;
	}

	String name = "Untitled"; //$NON-NLS-1$

	public String getName() {
		if (orig != null)
			return orig.getName();
		return name;
	}

	/**
	 * The local name is updated even while wrapping, although getName then reads the wrapped
	 * animation's name.
	 */
	public boolean setName(String newName) {
		if (orig != null)
			orig.setName(newName);
		name = newName;
		return true;
	}

	public int getFrameCount() {
		if (orig != null)
			return 1;
		return 20;
	}

	public int getPreferredTimeScale() {
		if (orig != null)
			return orig.getPreferredTimeScale();
		return 100;
	}

	public int getAudioTrackCount() {
		if (orig != null)
			return orig.getAudioTrackCount();
		return 0;
	}

	public AudioTrack getAudioTrack(int i) {
		if (orig != null)
			return orig.getAudioTrack(i);
		return null;
	}

	public int getFrameLength(int frame, int timeScale) {
		if (orig != null)
			return (int) (orig.getLength() * timeScale + 0.5);
		return 10;
	}

	public int getHeight() {
		if (orig != null)
			return orig.getHeight();
		return rectangle.height;
	}

	public Rectangle[] paint(Graphics2D graphics, int frame) {
		if (orig != null)
			return orig.paint(graphics, 0);
		if (graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) graphics;
			// Frame 5 of 20 gives a start colour of (63, 0, 255) and an end colour of (0, 192,
			// 63). The gradient runs cyclically from (0,10) to (5,15).
			GradientPaint p = new GradientPaint(
					0,
					10,
					new Color(
							(255 * frame) / getFrameCount(),
							0,
							255),
					frame,
					20 - frame,
					new Color(
							0,
							255 - (255 * frame) / getFrameCount(),
							(255 * frame) / getFrameCount()),
					true);
			g.setPaint(p);
		} else {
			graphics.setColor(
					new Color(
							(255 * frame) / getFrameCount(),
							20,
							220));
		}
		graphics.fillRect(0, 0, rectangle.width, rectangle.height);
		// The whole 320x240 area is reported as changed.
		return new Rectangle[] { rectangle };
	}

	public static void main(String[] args) {
		// Opens the export dialog on an unwrapped instance.
		new AnimationExportDialog(null, new DummyAnimation()).setVisible(true);
	}
}
