package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Reads the program's own documents (projects, templates, snippets of the graphic file types)
 * as images: the document is loaded and its first page (or its member) is painted. The
 * document loaded last stays available through <code>getLastDocumentRoot()</code>.
 */
public class VisualPackageImageToolkit implements ImageToolkit {
	private Object lastDocumentRoot;

	/** The document read by the last successful <code>createImage()</code>, or null. */
	public Object getLastDocumentRoot() {
		return lastDocumentRoot;
	}

	public String[] getReadableFileTypes() {
		// A copy, so a caller changing the array leaves the shared list as it was.
		return (String[]) Tech4Learning.GRAPHIC_SUFFIXES.clone();
	}

	public String[] getWriteableFileTypes() {
		return new String[0];
	}

	public boolean isEditable(String type) {
		return false;
	}

	public void editFileType(String type, String settings, JFrame host) {
		throw new UnsupportedOperationException("No settings can be edited for \"" + type + "\".");
	}

	public ImageToolkitEditor getEditor() {
		return null;
	}

	public String writeImage(Paintable paintable, File file, String type, Object settings) {
		return "This toolkit does not write files of the type \"" + type + "\".";
	}

	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
		return "This toolkit does not write files of the type \"" + type + "\".";
	}

	public Image createImage(String filename, String expectedFileType) {
		return createImage(new File(filename), expectedFileType);
	}

	/**
	 * @return the picture of the document, or null if the file is not a document this toolkit
	 *         reads (or cannot be read).
	 */
	public Image createImage(File file, String expectedFileType) {
		if (file == null || !file.isFile())
			return null;
		String suffix = MiscIO.getSuffix(file.getName());
		boolean known = false;
		// A file is read if either its own suffix or the expected type is one of the graphic
		// suffixes, so a file with another suffix is still read when the caller names a known
		// type.
		for (int i = 0; i < Tech4Learning.GRAPHIC_SUFFIXES.length; i++)
			if (Tech4Learning.GRAPHIC_SUFFIXES[i].equalsIgnoreCase(suffix)
					|| Tech4Learning.GRAPHIC_SUFFIXES[i].equalsIgnoreCase(expectedFileType))
				known = true;
		if (!known)
			return null;
		try {
			XMLZipReader reader = new XMLZipReader(file, null, new String[] { "preview.png",
					"large_preview.png" }, false, null);
			reader.read();
			XMLTag document = reader.getMainTag().getTag("xml").getTag("document");
			return render(document, reader.resourceMap);
		} catch (Exception e) {
			return null;
		}
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType)
			throws IOException {
		// The temporary file carries the expected type as its suffix. It is deleted whether or not
		// the read succeeds.
		File f = File.createTempFile("vpit", "." + expectedFileType);
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(array, offset, length);
			} finally {
				out.close();
			}
			return createImage(f, expectedFileType);
		} finally {
			f.delete();
		}
	}

	public Image createImage(byte[] array, String expectedFileType) throws IOException {
		return createImage(array, 0, array.length, expectedFileType);
	}

	/** Loads a document and paints its first page, or its member at its own size. */
	BufferedImage render(XMLTag document, Hashtable resources) {
		VectorSelectableNode root = VisualMember.readDocument(document, resources, false, null);
		VisualComponent c = root instanceof VisualCanvasGroup ? ((VisualCanvasGroup) root)
				.getFirstCanvas() : (VisualComponent) root;
		if (c == null)
			return null;
		Rectangle2D r = c.getBounds();
		// Rounding up with a floor of 1 keeps the image at least 1 by 1, so a member 10.2 by 0
		// gives an 11 by 1 image.
		int w = Math.max(1, (int) Math.ceil(r.getWidth()));
		int h = Math.max(1, (int) Math.ceil(r.getHeight()));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.addRenderingHints(VisualComponent.qualityHints);
		// Moves the member's top left to the image origin, so a member at (40, 30) paints at (0,
		// 0).
		g.translate(-r.getX(), -r.getY());
		c.paint(g, true);
		g.dispose();
		// This is set only after painting completes, so a failed read keeps the previous document.
		lastDocumentRoot = root;
		return bi;
	}
}
