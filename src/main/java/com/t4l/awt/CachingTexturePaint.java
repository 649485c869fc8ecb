package com.t4l.awt;

import com.t4l.image.ImageUtilities;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A paint that tiles an image (read from a file or given), keeping the
 * TexturePaint it makes so the image is only prepared once.
 */
public class CachingTexturePaint implements Paint, IsTexturePaint, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * BufferedImage cannot be serialized, so writeObject and readObject carry the image as PNG
	 * bytes.
	 */
	transient BufferedImage image;

	File file;

	Rectangle2D anchor;

	/**
	 * Built on first use and kept. Image and anchor have no setters, so it never goes stale.
	 */
	transient TexturePaint paint;

	/**
	 * @param anchor
	 *          the rectangle one tile fills, or null for the image's own size at
	 *          (0,0).
	 * @throws IllegalArgumentException
	 *           if the file is not an image that can be read.
	 */
	public CachingTexturePaint(File file, Rectangle2D anchor) {
		this.file = file;
		this.image = ImageUtilities.getBufferedImage(file, false);
		// A null result means the file could not be read as an image.
		if (image == null)
			throw new IllegalArgumentException("The file \"" + file + "\" could not be read as an image.");
		this.anchor = anchor;
	}

	/**
	 * @param anchor
	 *          the rectangle one tile fills, or null for the image's own size at
	 *          (0,0).
	 */
	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		// The image is kept by reference; file stays null.
		this.image = image;
		this.anchor = anchor;
	}

	public BufferedImage getImage() {
		return image;
	}

	/** The file the image came from, or null. */
	public File getFile() {
		return file;
	}

	public Rectangle2D getAnchorRect() {
		if (anchor != null)
			return (Rectangle2D) anchor.clone();
		// With no anchor, a 64x32 image tiles as (0,0,64,32).
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Synchronized, so threads painting at once build at most one TexturePaint.
	 */
	synchronized TexturePaint getTexturePaint() {
		if (paint == null)
			paint = new TexturePaint(image, getAnchorRect());
		return paint;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return getTexturePaint().createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return image.getColorModel().getTransparency();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CachingTexturePaint))
			return false;
		CachingTexturePaint p = (CachingTexturePaint) obj;
		// Images are compared by identity, so two paints that read the same file separately are
		// not equal. Anchors are compared by value, so a null anchor equals the image's own
		// rectangle.
		return p.image == image && getAnchorRect().equals(p.getAnchorRect());
	}

	public int hashCode() {
		// Hashes the image only, which stays consistent with equals because equal paints share the
		// image.
		return image.hashCode();
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// The file and anchor go out by default, then the image as one PNG byte array.
		out.defaultWriteObject();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		out.writeObject(bytes.toByteArray());
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in the same order writeObject wrote: default fields first, then the PNG bytes.
		image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream((byte[]) in.readObject()));
		if (image == null)
			throw new IOException("The texture image could not be read.");
	}
}
