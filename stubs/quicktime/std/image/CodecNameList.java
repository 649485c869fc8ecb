/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import quicktime.util.QTUtils;

/** The codecs known to the stand-in (each stores frames in its plain form). */
public class CodecNameList {
	static final String[][] CODECS = { { "rle ", "Animation" }, { "raw ", "None" }, { "jpeg", "Photo - JPEG" },
			{ "png ", "PNG" }, { "mp4v", "MPEG-4 Video" }, { "avc1", "H.264" }, { "dvc ", "DV - NTSC" } };

	/**
	 * The list is fixed and flags are ignored, unlike QuickTime, which lists installed codecs.
	 */
	public CodecNameList(int flags) {
	}

	public int getCount() {
		return CODECS.length;
	}

	public CodecName getNth(int index) {
		return new CodecName(QTUtils.toOSType(CODECS[index][0]), CODECS[index][1]);
	}

	static String nameOf(int cType) {
		for (int i = 0; i < CODECS.length; i++)
			if (QTUtils.toOSType(CODECS[i][0]) == cType)
				return CODECS[i][1];
		return "";
	}
}
