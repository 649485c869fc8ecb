/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/** Writes or draws the image of a graphics importer. */
public class GraphicsExporter extends QTObject {
	private final int type;
	private GraphicsImporter input;

	public GraphicsExporter(int type) throws QTException {
		this.type = type;
	}

	public void setInputGraphicsImporter(GraphicsImporter importer) throws QTException {
		input = importer;
	}

	/** Draws the whole input image, scaled into the destination rectangle of the world. */
	public void drawInputImage(QDGraphics g, QDRect srcRect, QDRect dstRect) throws QTException {
		if (input == null)
			throw new QTException(-50);
		new Pict(input.data).draw(g, dstRect);
	}
}
