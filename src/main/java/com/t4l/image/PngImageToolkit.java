/*
 * Exports a Paintable or an Image as PNG through the keypoint PngEncoder; reading is not supported
 * and no file type is readable. writeImage renders a Paintable into a checked-out ARGB image,
 * encodes it at the smallest compression and checks the image back in. It reports failure as a
 * message string and success as null. Static exportPNG overloads encode a BufferedImage or any
 * Image to a stream, to a given file, or to an auto-numbered file in the working directory. The
 * first instance constructed becomes the shared toolkit that getToolkit returns.
 */
package com.t4l.image;

import com.keypoint.PngEncoder;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * @see com.t4l.image.ImageToolkit
 */
public class PngImageToolkit implements ImageToolkit {

	public PngImageToolkit() {
		if (toolkit == null)
			toolkit = this;
	}

	static PngImageToolkit toolkit;

	public static PngImageToolkit getToolkit() {
		if (toolkit != null)
			return toolkit;
		return new PngImageToolkit();
	}

	public Image createImage(String filename, String expectedFileType) {
		// Not supported
		return null;
	}

	public Image createImage(File file, String expectedFileType) throws Exception {
		// Not supported
		return null;
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
		// Not supported
		return null;
	}

	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		// Not supported
		return null;
	}

	public boolean isEditable(String type) {
		// Not supported
		return false;
	}

	public void editFileType(String type, String settings, JFrame host) {
		// Not supported
		throw new UnsupportedOperationException("The PngImageToolkit does not support editing the export settings.");
	}

	String[] writeableTypes = new String[] { "png" };

	String[] readableTypes = new String[] {};

	public String[] getWriteableFileTypes() {
		return writeableTypes;
	}

	public String[] getReadableFileTypes() {
		return readableTypes;
	}

	/**
	 * On any Throwable, the stream is closed if it was opened, with a failure to close ignored,
	 * and the message names the exception class.
	 */
	public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			String s = writeImage(paintable, out, fileType, settings);
			out.close();
			return s;
		} catch (Throwable e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
			ErrorManager.println(e);
			return "The PNG image could not be exported, because a " + e.getClass().getName()
					+ " exception occurred.  Please see the error log for more details.";
		}
	}

	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {

		// Rendering follows the Batik toolkit step for step; only the preference key, which also
		// defaults to true, and the encoder differ.
		boolean transparency = PreferenceManager.roaming.getBoolean("pngimagetoolkit.transparency", true);
		boolean vcchanged = false;
		BufferedImage newImage = null;
		BufferedImage image;
		if (paintable instanceof BufferedImagePaintable) {
			image = ((BufferedImagePaintable) paintable).image;
		} else {
			newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
					BufferedImage.TYPE_INT_ARGB);

			image = newImage;
			Graphics2D g = image.createGraphics();
			if (!transparency) {
				g.setColor(Color.white);
				g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
			} else {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				if (paintable instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) paintable;
					if (vc.isFillActive()) {
						vcchanged = true;
						vc.setFillActive(false);
					}
				}

			}
			paintable.paint(g, true);
			g.dispose();
		}

		if (vcchanged) {
			((VisualCanvas) paintable).setFillActive(true);
		}
		try {
			// true asks for the smallest output: compression level 9.
			exportPNG(image, os, true);
		} catch (Exception e) {
			ErrorManager.println(e);
			return "The PNG image could not be exported, because a " + e.getClass().getName()
					+ " exception occurred.  Please see the error log for more details.";
		} finally {
			ImageUtilities.checkinImage(newImage);
		}

		return null;
	}

	PngImageToolkitEditor editor;

	public ImageToolkitEditor getEditor() {
		if (editor == null)
			editor = new PngImageToolkitEditor(this);
		return editor;
	}

	/**
	 * Counter for auto-numbered file names; it advances even when the write fails, so a failed
	 * export's name is not reused.
	 */
	private static int ctr = 0;

	/**
	 * Writes to a relative file such as "Image 0.png" and then "Image 1.png", resolved against the
	 * working directory; an IOException yields null.
	 */
	public static File exportPNG(BufferedImage bi) {
		try {
			File file = new File("Image " + (ctr++) + ".png");
			exportPNG(bi, file);
			return file;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Draws the image at its reported size into a new ARGB buffer, then writes that buffer as the
	 * next auto-numbered file.
	 */
	public static File exportPNG(Image image) {
		ImageUtilities.isLoaded(image);
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return exportPNG(bi);
	}

	public static void exportPNG(BufferedImage bi, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		exportPNG(bi, out, true);
		out.close();
	}

	/**
	 * Filter 0 is passed to the encoder (its "sub" and "up" filters write wrong pixels), with
	 * compression 0, or 9 when smallest is true.
	 */
	public static void exportPNG(BufferedImage bi, OutputStream os, boolean smallest) throws IOException {
		int filter = 0;
		int compression = 0;
		if (smallest)
			compression = 9;
		PngEncoder encoder = new PngEncoder(bi, true, filter, compression);
		// The whole PNG is built in memory as one byte array and written in a single call; the
		// stream is neither flushed nor closed here.
		byte[] data = encoder.pngEncode();
		os.write(data, 0, data.length);

	}

}
