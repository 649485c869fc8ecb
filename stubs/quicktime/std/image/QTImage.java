/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/** Image compression helpers. */
public class QTImage {
	private QTImage() {
	}

	/** The largest frame a compressor writes for the rectangle (see CSequence). */
	public static int getMaxCompressionSize(QDGraphics src, QDRect rect, int depth, int quality, int cType, CodecComponent codec) throws QTException {
		// Ignores depth, quality and codec, unlike QuickTime, where the bound depends on them.
		return CSequence.HEADER + rect.getWidth() * rect.getHeight() * 4;
	}
}
