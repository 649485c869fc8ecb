/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

/** A movie file opened for reading. */
public class OpenMovieFile extends QTObject {
	private final QTFile file;
	private boolean open = true;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.exists())
			throw new QTException(-43);
		if (!file.canRead())
			throw new QTException(-61);
		return new OpenMovieFile(file);
	}

	/** Stand-in internal: the file, or null once closed. */
	public QTFile getFile() {
		return open ? file : null;
	}

	public void close() throws QTException {
		open = false;
	}
}
