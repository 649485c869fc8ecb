/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.util;

import quicktime.QTObject;

/** Image data in memory: pixels, or a compressed frame. */
public class RawEncodedImage extends QTObject {
	final byte[] data;

	private RawEncodedImage(byte[] data) {
		this.data = data;
	}

	/** Image data in the memory of the handle (shared, not copied). */
	public static RawEncodedImage fromQTHandle(QTHandle handle) {
		return new RawEncodedImage(handle.data);
	}

	public int getSize() {
		return data.length;
	}

	public void copyToArray(int offset, byte[] dst, int dstOffset, int length) {
		System.arraycopy(data, offset, dst, dstOffset, length);
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, data, offset, length);
	}

	/** A copy of the data. */
	public byte[] getBytes() {
		return (byte[]) data.clone();
	}
}
