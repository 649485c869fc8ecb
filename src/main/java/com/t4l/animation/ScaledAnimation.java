/*
 * Wraps another animation and reports a fixed width and height while passing everything else
 * through to it. At paint time it stretches the wrapped animation's drawing to the reported size.
 * Renaming, frame timing, audio and fps changes all go to the wrapped animation.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class ScaledAnimation implements Animation {

	int width, height;

	Animation anim;

	public ScaledAnimation(Animation animation, int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		anim = animation;
	}

	public boolean canAdjustFps() {
		return anim.canAdjustFps();
	}

	public AudioTrack getAudioTrack(int index) {
		return anim.getAudioTrack(index);
	}

	public int getAudioTrackCount() {
		return anim.getAudioTrackCount();
	}

	public int getFrameCount() {
		return anim.getFrameCount();
	}

	public int getFrameLength(int which, int timescale) {
		return anim.getFrameLength(which, timescale);
	}

	public int getHeight() {
		return height;
	}

	public double getLength() {
		return anim.getLength();
	}

	public String getName() {
		return anim.getName();
	}

	public int getPreferredTimeScale() {
		return anim.getPreferredTimeScale();
	}

	public int getWidth() {
		return width;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return anim.isFrameAlphaEnabled(frame);
	}

	public boolean isRenameable() {
		return anim.isRenameable();
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		// The factors map the wrapped animation's own size to the reported one: 640x480 shown at
		// 320x240 gives 0.5 for each.
		float sx = (float) width / anim.getWidth();
		float sy = (float) height / anim.getHeight();
		// The scale is applied only while the wrapped animation paints, and the rectangles
		// returned are scaled to the reported size.
		AffineTransform oldTransform = g.getTransform();
		Rectangle[] changed;
		try {
			g.scale(sx, sy);
			changed = anim.paint(g, frame);
		} finally {
			g.setTransform(oldTransform);
		}
		if (changed == null)
			return null;
		AffineTransform scale = AffineTransform.getScaleInstance(sx, sy);
		// With factor 0.5, a changed rectangle of (100,50,40,20) becomes (50,25,20,10). getBounds
		// rounds any fractional edges outward, and null entries stay null.
		Rectangle[] scaled = new Rectangle[changed.length];
		for (int a = 0; a < changed.length; a++) {
			if (changed[a] != null)
				scaled[a] = scale.createTransformedShape(changed[a]).getBounds();
		}
		return scaled;
	}

	public void setFps(int fps) {
		anim.setFps(fps);
	}

	public boolean setName(String name) {
		return anim.setName(name);
	}
}
