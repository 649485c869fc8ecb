package com.t4l.animation;

import com.t4l.audio.AudioTrack;

/**
 * A base animation: named, silent, opaque, with a fixed frame rate. Subclasses
 * supply the size, the frames and their lengths.
 */
public abstract class AbstractAnimation implements Animation {
	String name = "Untitled";

	public String getName() {
		return name;
	}

	public boolean setName(String newName) {
		name = newName;
		return true;
	}

	public boolean isRenameable() {
		return true;
	}

	/** The timescale of 600 divides evenly by the common frame rates (10, 12, 15, 24, 25, 30). */
	public int getPreferredTimeScale() {
		return 600;
	}

	/**
	 * The sum of all frame lengths, in seconds.
	 */
	public double getLength() {
		// Lengths are summed in units and divided once: 20 frames of 30 units at 600 give 600 /
		// 600 = 1.0 s.
		int scale = getPreferredTimeScale();
		double sum = 0;
		// No frames gives a length of 0.
		for (int i = 0; i < getFrameCount(); i++)
			sum += getFrameLength(i, scale);
		return sum / scale;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public AudioTrack getAudioTrack(int index) {
		// Every index fails, since getAudioTrackCount returns 0.
		throw new ArrayIndexOutOfBoundsException("This animation has no audio track " + index + ".");
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	public boolean canAdjustFps() {
		return false;
	}

	public void setFps(int fps) {
		throw new UnsupportedOperationException("The frame rate of this animation cannot be changed.");
	}
}
