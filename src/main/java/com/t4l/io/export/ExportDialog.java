package com.t4l.io.export;

import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualCanvas;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Exports pages as image files: the user picks the image format, then the file (for
 * several pages, the first file; the others are numbered after it).
 */
public class ExportDialog {
	/** The formats offered: the names shown and the suffixes written. */
	static final String[] FORMAT_NAMES = { "PNG", "JPEG", "BMP" };

	static final String[] FORMAT_SUFFIXES = { "png", "jpg", "bmp" };

	/** Exports one page. */
	public static void export(Frame owner, VisualCanvas canvas) throws IOException {
		export(owner, new VisualCanvas[] { canvas });
	}

	/**
	 * Exports pages: "Site.png" for one page, "Site-1.png", "Site-2.png", ... for several.
	 *
	 * @return whether the pages were written (false if the user cancelled)
	 */
	public static boolean export(Frame owner, VisualCanvas[] canvases) throws IOException {
		if (canvases == null || canvases.length == 0)
			return false;
		JComboBox formats = new JComboBox(FORMAT_NAMES);
		int r = JOptionPane.showConfirmDialog(owner, formats, "Export Format", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		if (r != JOptionPane.OK_OPTION)
			return false;
		int i = formats.getSelectedIndex();
		// The index selects both the name and the suffix, so the two arrays must stay in the same
		// order.
		String suffix = FORMAT_SUFFIXES[i];
		File dest = MiscIO.saveFileDialog(null, owner, "Export", canvases[0].getName(), suffix);
		if (dest == null)
			return false;
		String root = MiscIO.getFileNameWithoutSuffix(dest.getName());
		for (int a = 0; a < canvases.length; a++) {
			// For several pages, the chosen file gives only the folder and root: "Site.png" yields
			// "Site-1.png", "Site-2.png", and "Site.png" itself is not written.
			File f = canvases.length == 1 ? dest : new File(dest.getParentFile(), root + "-" + (a + 1) + "." + suffix);
			// Only PNG keeps transparency; JPEG and BMP get an opaque image.
			boolean opaque = !suffix.equals("png");
			BufferedImage im = MiscAWT.paint(new Object[] { canvases[a] }, null, false, opaque, true);
			// A page that paints no image gets no file, and its number is skipped.
			if (im == null)
				continue;
			// ImageIO names the JPEG format "jpeg", not "jpg". False means no writer was found,
			// which is reported rather than skipped.
			if (!ImageIO.write(im, suffix.equals("jpg") ? "jpeg" : suffix, f))
				throw new IOException("No writer was found for the format \"" + FORMAT_NAMES[i] + "\".");
		}
		return true;
	}
}
