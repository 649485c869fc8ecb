/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.media.DataRef;

/** Reads an image from data; the stand-in reads what ImageIO reads. */
public class GraphicsImporter extends QTObject {
	final byte[] data;

	public GraphicsImporter(DataRef ref) throws QTException {
		data = ref.getBytes();
	}
}
