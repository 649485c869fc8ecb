/*
 * Exports a Paintable as PNG through the Batik encoder, and only writes: every createImage returns
 * null and no type is readable. The file overload opens a stream and delegates to the stream
 * overload, which renders the Paintable into an ARGB image checked out from ImageUtilities,
 * encodes it and checks the image back in. Failures come back as message strings rather than
 * exceptions, and null means success. The first instance constructed becomes the shared toolkit
 * that getToolkit returns.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.BatikPngImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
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
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

public class BatikPngImageToolkit implements ImageToolkit {

	ImageToolkitEditor editor;

	/**
	 * Only the first instance is kept as the shared toolkit; later instances work but never
	 * replace it.
	 */
	public BatikPngImageToolkit() {
		if (toolkit == null)
			toolkit = this;
	}

	static BatikPngImageToolkit toolkit;

	/**
	 * When no instance exists yet, the new one registers itself in the constructor, so later calls
	 * return that same object.
	 */
	public static BatikPngImageToolkit getToolkit() {
		if (toolkit != null)
			return toolkit;
		return new BatikPngImageToolkit();
	}

	public static final String[] readable = new String[] { };

	public static final String[] writeable = new String[] { "png" };

	@Override
	public Image createImage(String filename, String expectedFileType) throws Exception {
		return null;
	}

	@Override
	public Image createImage(File file, String expectedFileType) throws Exception {
		return null;
	}

	@Override
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
		return null;
	}

	@Override
	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		return null;
	}

	public Image createImage(InputStream in) throws Exception {
		return null;
	}

	@Override
	public String[] getReadableFileTypes() {
		return readable;
	}

	@Override
	public String[] getWriteableFileTypes() {
		return writeable;
	}

	@Override
	public boolean isEditable(String type) {
		return false;
	}

	@Override
	public void editFileType(String type, String settings, JFrame host) {
		throw new UnsupportedOperationException("The PngImageToolkit does not support editing the export settings.");
	}

	/**
	 * An IOException from opening or closing the file becomes a fixed message; any other Throwable
	 * is logged and returned as its toString.
	 */
	@Override
	public String writeImage(Paintable paintable, File file, String type, Object settings) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			String s = writeImage(paintable, out, type, settings);
			out.close();
			return s;
		} catch (IOException e) {
			ErrorManager.println(e);
			return "An IO error occurred while trying to prepare the file to write to.";
		} catch (Throwable t) {
			ErrorManager.println(t);
			return t.toString();
		}
	}

	@Override
	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {

		// Transparency is read from the roaming preferences on every call and defaults to true;
		// type and settings are not read.
		boolean transparency = PreferenceManager.roaming.getBoolean("batikpngimagetoolkit.transparency", true);
		boolean vcchanged = false;
		BufferedImage newImage = null;
		BufferedImage image;
		// A BufferedImagePaintable is encoded from its own image as it is, so neither the white
		// fill nor the transparency setting applies to it.
		if (paintable instanceof BufferedImagePaintable) {
			image = ((BufferedImagePaintable) paintable).image;
		}else{
		newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
				BufferedImage.TYPE_INT_ARGB);

		image = newImage;
		Graphics2D g = image.createGraphics();
		// The opaque case paints a white background first; the transparent case sets every pixel
		// to fully transparent so the PNG keeps alpha where nothing is drawn.
		if (!transparency) {
			g.setColor(Color.white);
			g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
		} else {
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			// A VisualCanvas has its fill switched off during the paint so its background cannot
			// cover the transparent pixels; the flag is restored once painting is done.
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

		PNGEncodeParam param;

		param = PNGEncodeParam.getDefaultEncodeParam(image);
		PNGImageEncoder encoder = new PNGImageEncoder(os, param);

		String error = null;
		try {
			// An encoding failure is printed here and reported to the caller as an error message.
			encoder.encode(image);
		} catch (IOException e1) {
			e1.printStackTrace();
			error = "An IO error occurred while trying to write the image.";
		}

		// newImage stays null for a BufferedImagePaintable, whose image was never checked out.
		ImageUtilities.checkinImage(newImage);
		return error;

	}

	@Override
	public ImageToolkitEditor getEditor() {
		if (editor == null) {
			editor = new BatikPngImageToolkitEditor(this);
		}
		return editor;
	}

}
