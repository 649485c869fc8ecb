/*
 * Stand-in for the class of the same name in Sun's Jimi image library (com.sun.jimi, not served
 * by any registry). Only the members the project calls; JPEG encoding is handed on to
 * javax.imageio.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/** Writes an image as a JPEG, at the quality of its options. */
public class JimiWriter {
	OutputStream out;

	JPGOptions options = new JPGOptions();

	BufferedImage source;

	JimiWriter(OutputStream out) {
		this.out = out;
	}

	public void setOptions(JPGOptions options) {
		this.options = options;
	}

	/** The image to write; transparent areas are written white. */
	public void setSource(Image image) throws JimiException {
		if (image == null)
			throw new JimiException("No image was given.");
		if (!(image instanceof BufferedImage))
			image = new ImageIcon(image).getImage();
		int w = image.getWidth(null), h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			throw new JimiException("The image could not be loaded.");
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		source = rgb;
	}

	/** Writes the image to the stream. */
	public void putImage(OutputStream out) throws JimiException {
		if (source == null)
			throw new JimiException("No image was given.");
		Iterator i = ImageIO.getImageWritersByFormatName("jpeg");
		if (!i.hasNext())
			throw new JimiException("No JPEG writer is available.");
		ImageWriter writer = (ImageWriter) i.next();
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, options.getQuality())) / 100f);
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(source, null, null), param);
			ios.flush();
		} catch (IOException e) {
			throw new JimiException("The JPEG could not be written: " + e.getMessage(), e);
		} finally {
			writer.dispose();
		}
	}
}
