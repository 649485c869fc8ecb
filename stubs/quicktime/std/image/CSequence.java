/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.ColorTable;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

/**
 * A compression sequence. Every codec stores a frame in the plainest form, standing alone:
 * width and height (4 bytes each, big-endian), then the ARGB bytes of each pixel, row by row.
 */
public class CSequence extends QTObject {
	static final int HEADER = 8;
	private final ImageDescription description;

	public CSequence(QDGraphics src, QDRect srcRect, int colorDepth, int cType, CodecComponent codec, int spatialQuality,
			int temporalQuality, int keyFrameRate, ColorTable clut, int flags) throws QTException {
		description = new ImageDescription(cType, srcRect.getWidth(), srcRect.getHeight());
	}

	public ImageDescription getDescription() {
		return description;
	}

	/**
	 * Whatever the codec, flags or quality, this stores raw ARGB and always reports similarity 0,
	 * unlike QuickTime, whose codecs encode each frame.
	 */
	public CompressedFrameInfo compressFrame(QDGraphics src, QDRect srcRect, int flags, RawEncodedImage data) throws QTException {
		int w = srcRect.getWidth(), h = srcRect.getHeight();
		int size = HEADER + w * h * 4;
		if (data.getSize() < size)
			throw new QTException(-50);
		PixMap pm = src.getPixMap();
		byte[] header = { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h };
		data.copyFromArray(0, header, 0, HEADER);
		byte[] row = new byte[w * 4];
		for (int y = 0; y < h; y++) {
			pm.getPixelData().copyToArray((srcRect.getY() + y) * pm.getRowBytes() + srcRect.getX() * 4, row, 0, row.length);
			data.copyFromArray(HEADER + y * row.length, row, 0, row.length);
		}
		return new CompressedFrameInfo(size, 0);
	}

	/** Stand-in internal: the image of a frame written by compressFrame. */
	public static BufferedImage decodeFrame(byte[] frame) {
		int w = ((frame[0] & 0xff) << 24) | ((frame[1] & 0xff) << 16) | ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
		int h = ((frame[4] & 0xff) << 24) | ((frame[5] & 0xff) << 16) | ((frame[6] & 0xff) << 8) | (frame[7] & 0xff);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int i = HEADER;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++, i += 4) {
				img.setRGB(x, y, ((frame[i] & 0xff) << 24) | ((frame[i + 1] & 0xff) << 16) | ((frame[i + 2] & 0xff) << 8) | (frame[i + 3] & 0xff));
			}
		}
		return img;
	}
}
