/*
 * Supplies JPEG reading and writing to the image utilities, which pick it by the suffixes it
 * lists. writeImage paints the paintable onto white, works out a quality from the settings or the
 * saved preference, and passes both to exportJPG. exportJPG flattens any alpha, takes the first
 * ImageIO JPEG writer and encodes with explicit compression. An IOException is turned into the
 * returned string through failure instead of being thrown.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes JPEG images through javax.imageio. The settings are the
 * quality from 0 to 100 (a String or Number); without them the saved
 * preference "jpegimagetoolkit.jpegFrameExport.compression" is used.
 */
public class JpegImageToolkit extends ImageIOToolkit {

	public static final String PREF_QUALITY = "jpegimagetoolkit.jpegFrameExport.compression";

	/**
	 * "jpe" can be read but is absent from writeable, so this toolkit never offers it as a save
	 * type.
	 */
	static final String[] readable = new String[] { "jpg", "jpeg", "jpe" };

	static final String[] writeable = new String[] { "jpg", "jpeg" };

	JpegImageToolkitEditor editor;

	public JpegImageToolkit() {
		super("JPEG");
	}

	public String[] getReadableFileTypes() {
		return readable;
	}

	public String[] getWriteableFileTypes() {
		return writeable;
	}

	/** The quality, 0 to 100, that the settings ask for. */
	static float getQuality(Object settings) {
		// A Number wins first, then a parseable String; a String such as "high" falls through to
		// the preference, then to 80. No range check happens here, since exportJPG clamps.
		if (settings instanceof Number)
			return ((Number) settings).floatValue();
		if (settings instanceof String) {
			try {
				return Float.parseFloat((String) settings);
			} catch (NumberFormatException e) {
			}
		}
		if (PreferenceManager.roaming != null)
			return PreferenceManager.roaming.getFloat(PREF_QUALITY, 80f);
		return 80f;
	}

	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
		try {
			// JPEG has no transparency: transparent areas become white
			exportJPG(ImageUtilities.paint(paintable, Color.white), os, getQuality(settings));
			return null;
		} catch (IOException e) {
			return failure(e);
		}
	}

	/**
	 * Writes a JPEG.
	 * 
	 * @param quality
	 *          from 0 (smallest file) to 100 (best picture).
	 */
	public static void exportJPG(BufferedImage bi, OutputStream out, float quality) throws IOException {
		// exportJPG is public and may get ARGB images directly; transparent pixels end up white
		// because the image is drawn over the white fill.
		if (bi.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = rgb.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = rgb;
		}
		Iterator i = ImageIO.getImageWritersByFormatName("jpeg");
		if (!i.hasNext())
			throw new IOException("No JPEG writer is available.");
		ImageWriter writer = (ImageWriter) i.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality 80 becomes 0.8; 150 is clamped to 1 and -5 to 0.
		param.setCompressionQuality(Math.max(0f, Math.min(1f, quality / 100f)));
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(bi, null, null), param);
		} finally {
			// Flushing before closing pushes buffered bytes out; the writer is disposed even when
			// write throws.
			ios.flush();
			writer.dispose();
			ios.close();
		}
	}

	public ImageToolkitEditor getEditor() {
		// Made on the first call and reused afterwards.
		if (editor == null)
			editor = new JpegImageToolkitEditor(this);
		return editor;
	}
}
