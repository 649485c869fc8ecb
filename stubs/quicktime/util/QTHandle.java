/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.util;

import quicktime.QTObject;

/** A block of memory. */
public class QTHandle extends QTObject {
	byte[] data;

	/**
	 * clear is ignored; this stub always zeroes, unlike QuickTime, which zeroes only when clear is
	 * set.
	 */
	public QTHandle(int size, boolean clear) {
		data = new byte[size];
	}

	public QTHandle(byte[] bytes) {
		data = (byte[]) bytes.clone();
	}

	/** A copy of the contents. */
	public byte[] getBytes() {
		return (byte[]) data.clone();
	}
}
