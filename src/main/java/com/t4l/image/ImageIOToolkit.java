package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.AbstractToolkitEditor;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The part the JPEG, GIF and TIFF toolkits share: they read through
 * javax.imageio, edit their settings in their editor's dialog, and write a file
 * through their stream writer.
 */
abstract class ImageIOToolkit implements ImageToolkit {
	/** The format's name in failure messages ("JPEG", ...). */
	final String formatName;

	ImageIOToolkit(String formatName) {
		this.formatName = formatName;
	}

	public Image createImage(String filename, String expectedFileType) throws Exception {
		return createImage(new File(filename), expectedFileType);
	}

	public Image createImage(File file, String expectedFileType) throws Exception {
		// expectedFileType is not used. ImageIO.read returns null when no reader takes the file.
		return ImageIO.read(file);
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
		// Only the bytes from offset up to offset+length are read.
		return ImageUtilities.read(new ByteArrayInputStream(array, offset, length));
	}

	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		return createImage(array, 0, array.length, expectedFileType);
	}

	public boolean isEditable(String type) {
		return true;
	}

	/** Shows the editor's settings; then saves them as preferences. */
	public void editFileType(String type, String settings, JFrame host) {
		AbstractToolkitEditor e = (AbstractToolkitEditor) getEditor();
		e.updatePanel();
		JDialog d = e.settingsDialog(host, true);
		// The settings are read back only when the editor gave a dialog, after setVisible returns.
		if (d != null) {
			d.setLocationRelativeTo(host);
			d.setVisible(true);
			e.getSettings();
		}
	}

	public String writeImage(Paintable paintable, File file, String type, Object settings) {
		try {
			// The stream is closed even when writing fails. An IOException from opening, writing
			// or closing becomes a message instead of being thrown.
			FileOutputStream out = new FileOutputStream(file);
			try {
				return writeImage(paintable, out, type, settings);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return failure(e);
		}
	}

	/** The message returned when writing failed. */
	String failure(IOException e) {
		return "The " + formatName + " image could not be written: " + e.getMessage();
	}
}
