package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.File;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Reads and writes images of a few file types. Toolkits are registered with
 * <code>ImageUtilities</code>, which picks one by file type (a lower-case suffix
 * such as "png" or "jpg").
 */
public interface ImageToolkit {

	/** Reads the image file with the given path, or returns null if it cannot. */
	public Image createImage(String filename, String expectedFileType) throws Exception;

	/** Reads the image file, or returns null if it cannot. */
	public Image createImage(File file, String expectedFileType) throws Exception;

	/** Reads an image from part of an array, or returns null if it cannot. */
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception;

	/** Reads an image from an array, or returns null if it cannot. */
	public Image createImage(byte[] array, String expectedFileType) throws Exception;

	/** The file types this toolkit reads. */
	public String[] getReadableFileTypes();

	/** The file types this toolkit writes. */
	public String[] getWriteableFileTypes();

	/** Whether the export settings of this type can be edited. */
	public boolean isEditable(String type);

	/** Shows a dialog to edit the export settings of a type. */
	public void editFileType(String type, String settings, JFrame host);

	/**
	 * Writes the paintable as an image file.
	 * 
	 * @return null when the image was written, or else a message that explains
	 *         the failure.
	 */
	public String writeImage(Paintable paintable, File file, String type, Object settings);

	/**
	 * Writes the paintable as an image to a stream.
	 * 
	 * @return null when the image was written, or else a message that explains
	 *         the failure.
	 */
	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings);

	/** The editor of the export settings, or null. */
	public ImageToolkitEditor getEditor();
}
