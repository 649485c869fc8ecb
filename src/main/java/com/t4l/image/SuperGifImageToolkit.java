package com.t4l.image;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.gif.Gif;
import com.t4l.prefs.PreferenceManager;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads GIF images through javax.imageio and writes them with
 * <code>com.t4l.gif.Gif</code>, with a palette chosen for each image (or the
 * one of a given ColorTree). The settings name the preference prefix
 * ("gifimagetoolkit") under which ".gifFrameExport.colors" and
 * ".gifFrameExport.transparency" are saved.
 */
public class SuperGifImageToolkit extends ImageIOToolkit {

	public static final String PREFIX = "gifimagetoolkit";

	static final String[] types = new String[] { "gif" };

	ColorTree colorTree;

	GifImageToolkitEditor editor;

	public SuperGifImageToolkit() {
		super("GIF");
	}

	/** The palette to write with, or null to choose one for each image. */
	public void setColorTree(ColorTree tree) {
		colorTree = tree;
	}

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}

	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
		// Only a String setting is read as a prefix. Any other setting, or null, uses
		// "gifimagetoolkit".
		String prefix = settings instanceof String ? (String) settings : PREFIX;
		int colors = 256;
		boolean transparency = true;
		if (PreferenceManager.roaming != null) {
			colors = PreferenceManager.roaming.getInt(prefix + ".gifFrameExport.colors", 256);
			transparency = PreferenceManager.roaming.getBoolean(prefix + ".gifFrameExport.transparency", true);
		}
		// With transparency on, the image is painted on a transparent background. With it off, it
		// is painted on white.
		BufferedImage bi = ImageUtilities.paint(paintable, transparency ? null : java.awt.Color.white);
		try {
			write(bi, os, colorTree, colors, transparency);
			return null;
		} catch (IOException e) {
			return failure(e);
		}
	}

	/** Writes an image as a GIF of up to 256 colors, keeping its transparency. */
	public static void write(BufferedImage bi, OutputStream out) throws IOException {
		write(bi, out, null, 256, true);
	}

	static void write(BufferedImage bi, OutputStream out, ColorTree tree, int colors, boolean transparency)
			throws IOException {
		IndexColorModel cm;
		if (tree != null) {
			// A given palette is used as it is, and the color count is ignored.
			cm = tree.getIndexColorModel(transparency);
		} else {
			ColorTree t = new ColorTree();
			t.addImage(bi);
			// Transparency is kept only when the image has some transparent pixel, so an opaque
			// image can use all 256 entries.
			transparency = transparency && t.hasTransparency();
			// One entry is kept for transparency. So 256 colors with transparency give 255, and a
			// count below 2 becomes 2.
			t.reduceTo(Math.max(2, Math.min(colors, transparency ? 255 : 256)));
			cm = t.getIndexColorModel(transparency);
		}
		Gif gif = new Gif(cm, 1);
		gif.addFrame(bi, false);
		gif.encode(out);
	}

	public ImageToolkitEditor getEditor() {
		if (editor == null)
			editor = new GifImageToolkitEditor(this);
		return editor;
	}
}
