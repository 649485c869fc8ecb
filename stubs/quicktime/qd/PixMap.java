/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.qd;

import quicktime.util.RawEncodedImage;

/** The pixels of a graphics world: 32-bit ARGB, one byte per channel, rows without padding. */
public class PixMap {
	final RawEncodedImage pixels;
	final int width;

	PixMap(RawEncodedImage pixels, int width) {
		this.pixels = pixels;
		this.width = width;
	}

	public int getPixelSize() {
		return 32;
	}

	/** k32ARGBPixelFormat. */
	public int getPixelFormat() {
		// Fixed here; QuickTime reports the pixel map's actual format.
		return 32;
	}

	public int getRowBytes() {
		return width * 4;
	}

	/** The pixels themselves (writing to them draws). */
	public RawEncodedImage getPixelData() {
		return pixels;
	}
}
