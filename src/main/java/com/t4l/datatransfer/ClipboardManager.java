package com.t4l.datatransfer;

import com.t4l.animation.MovieUtilities;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads what a clipboard or a drop holds, by kind, in the order the caller
 * prefers. The kinds are "java object" (an object of this program), "animation"
 * (files of a movie type), "styled text" (RTF, read as its text), "image",
 * "plain text" (a URL when it is one; not the names of copied files) and
 * "files" (a List of Files).
 */
public class ClipboardManager {

	/** The kinds tried when the caller names none. */
	static final String[] DEFAULT_ORDER = new String[] { "java object", "files", "image", "styled text", "plain text" };

	/**
	 * The data of the first kind in the list that the transferable holds.
	 * 
	 * @param kinds
	 *          the kinds wanted, most wanted first; an empty list tries every
	 *          kind.
	 * @return the data, or null if it holds none of them.
	 */
	public static Object decodeTransferable(Transferable t, String[] kinds) {
		// A null transferable yields null.
		if (t == null)
			return null;
		if (kinds == null || kinds.length == 0)
			kinds = DEFAULT_ORDER;
		for (int a = 0; a < kinds.length; a++) {
			try {
				Object obj = decode(t, kinds[a]);
				// An exception in one kind is caught below, so a bad flavor does not stop the
				// later kinds from being tried.
				if (obj != null)
					return obj;
			} catch (Exception e) {
				// this kind could not be read: try the next
			}
		}
		return null;
	}

	/**
	 * An unknown kind yields null.
	 */
	static Object decode(Transferable t, String kind) throws Exception {
		if (kind.equals("java object"))
			return new JavaClipboardToolkit().decodeTransferable(t);
		if (kind.equals("files"))
			return getFiles(t);
		if (kind.equals("animation")) {
			List files = getFiles(t);
			if (files == null)
				return null;
			// Every file must have a movie suffix: one other file, or a name without a dot,
			// rejects the whole list.
			for (int a = 0; a < files.size(); a++) {
				String name = ((File) files.get(a)).getName();
				int i = name.lastIndexOf('.');
				// The suffix is lowercased, so "CLIP.MOV" is checked as "mov".
				if (i < 0 || !MovieUtilities.supportsReadingFileType(name.substring(i + 1).toLowerCase()))
					return null;
			}
			return files;
		}
		if (kind.equals("image")) {
			if (!t.isDataFlavorSupported(DataFlavor.imageFlavor))
				return null;
			return (Image) t.getTransferData(DataFlavor.imageFlavor);
		}
		if (kind.equals("styled text"))
			return getRTFText(t);
		if (kind.equals("plain text")) {
			// the text of copied files only names them: they are read as "files"
			if (!t.isDataFlavorSupported(DataFlavor.stringFlavor) || getFiles(t) != null)
				return null;
			String s = (String) t.getTransferData(DataFlavor.stringFlavor);
			if (s == null || s.length() == 0)
				return null;
			String trimmed = s.trim();
			if (trimmed.indexOf(' ') < 0 && trimmed.indexOf('\n') < 0
					&& (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("ftp://"))) {
				try {
					return new URL(trimmed);
				} catch (Exception e) {
				}
			}
			// The original text is returned, not the trimmed one.
			return s;
		}
		return null;
	}

	/** The files of a file list, or of a "text/uri-list"; null if there are none. */
	static List getFiles(Transferable t) throws Exception {
		// An empty file list counts as none, so the next kind can be tried.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List l = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
			return l == null || l.size() == 0 ? null : l;
		}
		// One URI per line; "#" lines are comments, and URIs other than file: ones are skipped.
		DataFlavor uris = new DataFlavor("text/uri-list;class=java.lang.String");
		if (t.isDataFlavorSupported(uris)) {
			Vector v = new Vector();
			// Splitting on both characters also drops blank lines.
			StringTokenizer st = new StringTokenizer((String) t.getTransferData(uris), "\r\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken().trim();
				if (line.startsWith("#") || !line.startsWith("file:"))
					continue;
				// A malformed URI throws out of this method, and the caller moves on to the next
				// kind.
				v.add(new File(new URI(line)));
			}
			return v.size() == 0 ? null : v;
		}
		return null;
	}

	/** The text of RTF data, or null. */
	static String getRTFText(Transferable t) throws Exception {
		DataFlavor[] f = t.getTransferDataFlavors();
		for (int a = 0; a < f.length; a++) {
			// Any flavor whose MIME type starts with text/rtf is tried; the first one with a
			// readable representation wins.
			if (!f[a].getMimeType().startsWith("text/rtf"))
				continue;
			Object data = t.getTransferData(f[a]);
			DefaultStyledDocument doc = new DefaultStyledDocument();
			RTFEditorKit kit = new RTFEditorKit();
			if (data instanceof InputStream)
				kit.read((InputStream) data, doc, 0);
			else if (data instanceof Reader)
				kit.read((Reader) data, doc, 0);
			else if (data instanceof String)
				kit.read(new java.io.StringReader((String) data), doc, 0);
			else
				continue;
			// Only the text is kept; the styles are dropped.
			return doc.getText(0, doc.getLength());
		}
		return null;
	}
}
