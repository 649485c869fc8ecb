/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.SoundFormat;

/** A sound definition: an event sound played by FSStartSound. */
public class FSDefineSound extends FSDefineObject {
	/**
	 * @param format the encoding: 0 native PCM, 1 ADPCM, 2 MP3, 3 PCM (little-endian)
	 * @param rate 5512, 11025, 22050 or 44100 samples per second
	 * @param sampleSize bytes per sample, 1 or 2
	 */
	public FSDefineSound(int identifier, int format, int rate, int channels, int sampleSize, int sampleCount, byte[] data) {
		super(new DefineSound(identifier, SoundFormat.fromInt(format), rate, channels, sampleSize, sampleCount, data));
	}
}
