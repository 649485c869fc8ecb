/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.util.QTHandle;

/** A reference to data in memory. */
public class DataRef extends QTObject {
	private final QTHandle handle;

	public DataRef(QTHandle handle) {
		this.handle = handle;
	}

	/** Stand-in internal: the data referred to. */
	public byte[] getBytes() {
		return handle.getBytes();
	}
}
