package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes TIFF images through javax.imageio. The settings name the
 * preference prefix ("tiffimagetoolkit") under which the print size
 * (TIFF_WIDTH, TIFF_HEIGHT in TIFF_DIMENSION_UNIT) and resolution
 * (TIFF_RESOLUTION per TIFF_RESOLUTION_UNIT) are saved: the image is written
 * with size x resolution pixels and that resolution. Without saved sizes it is
 * written at its own size and 72 dots per inch.
 */
public class TiffImageToolkit extends ImageIOToolkit {

	public static final String TIFF_PREVIEW = "preview";

	public static final String TIFF_WIDTH = "width";

	public static final String TIFF_HEIGHT = "height";

	public static final String TIFF_DIMENSION_UNIT = "dimension.unit";

	public static final String TIFF_RESOLUTION = "resolution";

	public static final String TIFF_RESOLUTION_UNIT = "resolution.unit";

	/** The centimeter unit, as the editor names it (the other unit is inches). */
	public static final String TIFF_UNIT_CM = "Centimeters";

	public static final String PREFIX = "tiffimagetoolkit";

	static final String[] types = new String[] { "tif", "tiff" };

	TiffImageToolkitEditor editor;

	public TiffImageToolkit() {
		super("TIFF");
	}

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}

	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
		BufferedImage bi = ImageUtilities.paint(paintable, null);
		float dpi = 72;
		int w = bi.getWidth(), h = bi.getHeight();
		String prefix = settings instanceof String ? (String) settings : PREFIX;
		PreferenceManager p = PreferenceManager.roaming;
		// Saved sizes are used only when both a width and a resolution above 0 are saved.
		// Otherwise the image keeps its own size at 72 dpi.
		if (p != null && p.getFloat(prefix + "." + TIFF_WIDTH, -1) > 0 && p.getFloat(prefix + "." + TIFF_RESOLUTION, -1) > 0) {
			float width = p.getFloat(prefix + "." + TIFF_WIDTH, 1);
			// Without a saved height, the height keeps the image's proportions: a width of 4 for a
			// 400x300 image gives 3.
			float height = p.getFloat(prefix + "." + TIFF_HEIGHT, width * h / w);
			float res = p.getFloat(prefix + "." + TIFF_RESOLUTION, 72);
			// as in the editor, sizes and resolution in centimeters are turned into inches
			if (TIFF_UNIT_CM.equals(p.getString(prefix + "." + TIFF_DIMENSION_UNIT, ""))) {
				// One centimeter is 0.3937 inch, and dots per centimeter times 2.54 gives dots per
				// inch. So 10 cm at 100 dots per cm is 3.937 in at 254 dpi, or 1000 pixels.
				width *= 0.393700787f;
				height *= 0.393700787f;
			}
			if (TIFF_UNIT_CM.equals(p.getString(prefix + "." + TIFF_RESOLUTION_UNIT, ""))) {
				res *= 2.54f;
			}
			dpi = res;
			// Rounded to whole pixels, and at least 1.
			w = Math.max(1, Math.round(width * res));
			h = Math.max(1, Math.round(height * res));
		}
		if (w != bi.getWidth() || h != bi.getHeight()) {
			// The image is redrawn only when the pixel size changes.
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(bi, 0, 0, w, h, null);
			g.dispose();
			bi = scaled;
		}
		try {
			write(bi, os, dpi);
			return null;
		} catch (IOException e) {
			return failure(e);
		}
	}

	/** Writes a TIFF that records the resolution, in dots per inch. */
	static void write(BufferedImage bi, OutputStream out, float dpi) throws IOException {
		Iterator i = ImageIO.getImageWritersByFormatName("tiff");
		if (!i.hasNext())
			throw new IOException("No TIFF writer is available.");
		ImageWriter writer = (ImageWriter) i.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The metadata is made for this image's own type, so the written pixels and the metadata
		// agree.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), param);
		try {
			// the standard format gives the size of a pixel in millimeters
			String mm = Float.toString(25.4f / dpi);
			IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize");
			h.setAttribute("value", mm);
			IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize");
			v.setAttribute("value", mm);
			IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			dim.appendChild(h);
			dim.appendChild(v);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			root.appendChild(dim);
			meta.mergeTree("javax_imageio_1.0", root);
		} catch (Exception e) {
			// the image is still written, without its resolution
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(bi, null, meta), param);
		} finally {
			ios.flush();
			writer.dispose();
			ios.close();
		}
	}

	public ImageToolkitEditor getEditor() {
		if (editor == null)
			editor = new TiffImageToolkitEditor(this);
		return editor;
	}
}
