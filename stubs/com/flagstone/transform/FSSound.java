/*
 * Stand-in for the class of the same name in Flagstone Transform SWF 2.x (com.flagstone.transform,
 * no longer served: only 3.x is). A small working replacement of the members the project calls;
 * it hands on to the served com.flagstone:transform:3.0.2, which encodes the SWF.
 */
package com.flagstone.transform;

import com.flagstone.transform.sound.SoundInfo;

/** How to play a defined sound: mode 0 starts it, 1 starts it unless it plays, 2 stops it. */
public class FSSound {
	public static final int Start = 0;
	public static final int Continue = 1;
	public static final int Stop = 2;

	final SoundInfo info;

	public FSSound(int identifier, int mode) {
		SoundInfo.Mode m = mode == Stop ? SoundInfo.Mode.STOP : mode == Continue ? SoundInfo.Mode.CONTINUE : SoundInfo.Mode.START;
		info = new SoundInfo(identifier, m, 0, null);
	}
}
