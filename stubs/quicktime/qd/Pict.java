/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.qd;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.QTObject;

/** A picture. Its data is held in the plainest form: any image file ImageIO reads (PNG). */
public class Pict extends QTObject {
	private final BufferedImage image;

	public Pict(byte[] data) throws QTException {
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new QTException(-50);
		}
		if (image == null)
			throw new QTException(-50);
	}

	public QDRect getPictFrame() {
		return new QDRect(image.getWidth(), image.getHeight());
	}

	/** Draws the picture scaled into a rectangle of the graphics world. */
	public void draw(QDGraphics g, QDRect r) throws QTException {
		QDRect port = g.getPortRect();
		BufferedImage scaled = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, r.getWidth(), r.getHeight(), null);
		g2.dispose();
		int x0 = Math.max(0, r.getX()), y0 = Math.max(0, r.getY());
		int x1 = Math.min(port.getWidth(), r.getX() + r.getWidth()), y1 = Math.min(port.getHeight(), r.getY() + r.getHeight());
		if (x1 <= x0)
			return;
		PixMap pm = g.getPixMap();
		byte[] row = new byte[(x1 - x0) * 4];
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int argb = scaled.getRGB(x - r.getX(), y - r.getY());
				int i = (x - x0) * 4;
				row[i] = (byte) (argb >>> 24);
				row[i + 1] = (byte) (argb >> 16);
				row[i + 2] = (byte) (argb >> 8);
				row[i + 3] = (byte) argb;
			}
			pm.getPixelData().copyFromArray(y * pm.getRowBytes() + x0 * 4, row, 0, row.length);
		}
	}
}
