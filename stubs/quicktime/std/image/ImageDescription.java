/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import quicktime.QTObject;

/** Describes the frames of a video sample: codec type, size and codec name. */
public class ImageDescription extends QTObject {
	private final int cType, width, height;

	/** Stand-in internal: used by the stand-in's compressor and movie reader. */
	public ImageDescription(int cType, int width, int height) {
		this.cType = cType;
		this.width = width;
		this.height = height;
	}

	public int getCType() {
		return cType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return CodecNameList.nameOf(cType);
	}
}
