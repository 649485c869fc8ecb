/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundStreamBlock;

/** The sound streamed with one frame. */
public class FSSoundStreamBlock extends FSMovieObject {
	public FSSoundStreamBlock(byte[] data) {
		super(new SoundStreamBlock(data));
	}
}
