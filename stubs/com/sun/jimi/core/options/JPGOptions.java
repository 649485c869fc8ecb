/*
 * Stand-in for the class of the same name in Sun's Jimi image library (com.sun.jimi, not served
 * by any registry). Only the members the project calls; JPEG encoding is handed on to
 * javax.imageio.
 */
package com.sun.jimi.core.options;

/** Options of JPEG writing: the quality, 0 (smallest) to 100 (best). */
public class JPGOptions {
	int quality = 75;

	public JPGOptions() {
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}
}
