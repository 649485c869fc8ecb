package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A sequence of frames with timing, a size, a name and optional audio tracks.
 * Frame lengths are expressed in units of a timescale (units per second).
 */
public interface Animation {
	/** @return the width of every frame in pixels. */
	public int getWidth();

	/** @return the height of every frame in pixels. */
	public int getHeight();

	/**
	 * Frame indexes run from 0 to getFrameCount() - 1.
	 */
	public int getFrameCount();

	/**
	 * @return the length of the given frame in units of <code>timeScale</code>
	 *         (e.g. 30 at a timescale of 600 is 1/20 s).
	 */
	public int getFrameLength(int frame, int timeScale);

	/** @return the timescale this animation's frame lengths are naturally expressed in. */
	public int getPreferredTimeScale();

	/** @return the total length in seconds. */
	public double getLength();

	/**
	 * Paints a frame into the graphics, with 0,0 as the top left of the frame.
	 * 
	 * @return the areas that were painted.
	 */
	public Rectangle[] paint(Graphics2D g, int frame);

	public String getName();

	/** @return true if the name was changed. */
	public boolean setName(String name);

	public boolean isRenameable();

	public int getAudioTrackCount();

	public AudioTrack getAudioTrack(int index);

	/** @return true if the given frame may have transparent pixels. */
	public boolean isFrameAlphaEnabled(int frame);

	/**
	 * When this is false, setFps may throw UnsupportedOperationException, as AbstractAnimation's
	 * does.
	 */
	public boolean canAdjustFps();

	/** Changes the frame rate, if <code>canAdjustFps()</code>. */
	public void setFps(int fps);
}
