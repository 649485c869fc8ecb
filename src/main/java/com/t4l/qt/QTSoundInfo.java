package com.t4l.qt;

import quicktime.std.movies.media.SoundDescription;
import quicktime.util.QTUtils;

/**
 * Names the sample format of a sound description for the user, e.g. "16-bit Integer (Little
 * Endian)" or "MPEG Layer 3".
 */
public class QTSoundInfo {
	public static String describe(SoundDescription sd) {
		String type = QTUtils.fromOSType(sd.getDataFormat());
		int bits = sd.getSampleSize();
		if (type.equals("twos"))
			return bits <= 8 ? bits + "-bit Integer" : bits + "-bit Integer (Big Endian)";
		if (type.equals("sowt"))
			return bits + "-bit Integer (Little Endian)";
		if (type.equals("raw "))
			return bits + "-bit Integer (Unsigned)";
		if (type.equals("ulaw"))
			return "\u00b5-Law 2:1";
		if (type.equals("alaw"))
			return "A-Law 2:1";
		if (type.equals("ima4"))
			return "IMA 4:1";
		if (type.equals("fl32"))
			return "32-bit Floating Point";
		if (type.equals(".mp3"))
			return "MPEG Layer 3";
		if (type.equals("mp4a"))
			return "AAC";
		// Other types show as their four-character code, trailing spaces removed.
		return type.trim();
	}
}
