/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;

/**
 * Describes sound samples: data format ('twos' signed big-endian, 'sowt' signed little-endian,
 * 'raw ' unsigned 8-bit), channels, bits per sample and sample rate.
 */
public class SoundDescription extends QTObject {
	private final int format;
	private int channels = 1, sampleSize = 16;
	private float sampleRate = 22050;

	public SoundDescription(int format) {
		this.format = format;
	}

	public int getDataFormat() {
		return format;
	}

	public int getNumberOfChannels() {
		return channels;
	}

	public void setNumberOfChannels(int n) {
		channels = n;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int bits) {
		sampleSize = bits;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(float rate) {
		sampleRate = rate;
	}
}
