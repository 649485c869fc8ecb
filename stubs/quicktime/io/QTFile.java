/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quicktime.QTException;

/** A file that QuickTime reads or writes. */
public class QTFile extends File {
	private static final long serialVersionUID = 1L;

	public QTFile(File f) {
		super(f.getAbsolutePath());
	}

	/**
	 * Creates an empty movie file. An existing file is replaced only with the flag
	 * createMovieFileDeleteCurFile (0x80000000).
	 */
	public void createMovieFile(int creator, int flags) throws QTException {
		if (exists() && (flags & 0x80000000) == 0)
			throw new QTException(-48);
		try {
			new FileOutputStream(this).close();
		} catch (IOException e) {
			throw new QTException(exists() ? -47 : -61);
		}
	}
}
