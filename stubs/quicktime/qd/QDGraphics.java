/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/** An offscreen graphics world (GWorld), cleared to transparent black. */
public class QDGraphics extends QTObject {
	private final QDRect bounds;
	private final PixMap pixMap;

	public QDGraphics(QDRect bounds) throws QTException {
		this(32, bounds);
	}

	/** Every pixel format is kept as 32-bit ARGB. */
	public QDGraphics(int pixelFormat, QDRect bounds) throws QTException {
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
			throw new QTException(-50);
		this.bounds = bounds;
		RawEncodedImage pixels = RawEncodedImage.fromQTHandle(new QTHandle(bounds.getWidth() * bounds.getHeight() * 4, true));
		pixMap = new PixMap(pixels, bounds.getWidth());
	}

	public QDRect getPortRect() {
		return new QDRect(bounds.getWidth(), bounds.getHeight());
	}

	public PixMap getPixMap() {
		return pixMap;
	}
}
