/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundFormat;
import com.flagstone.transform.sound.SoundStreamHead2;

/** Announces the sound streamed with the frames (FSSoundStreamBlock). */
public class FSSoundStreamHead2 extends FSMovieObject {
	/** Formats, rates and sizes as in FSDefineSound; streamSampleCount is the samples per block. */
	public FSSoundStreamHead2(int format, int playRate, int playChannels, int playSampleSize, int streamRate, int streamChannels, int streamSampleSize, int streamSampleCount) {
		super(new SoundStreamHead2(SoundFormat.fromInt(format), playRate, playChannels, playSampleSize, streamRate, streamChannels, streamSampleSize, streamSampleCount));
	}
}
