package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A file dragged or copied: as a file list, as its path in text, and, if
 * asked for, as the contents of its MIME type.
 */
public class FileTransferable implements Transferable {
	final File file;

	final String mimeType;

	final DataFlavor[] flavors;

	DataFlavor contentsFlavor;

	/**
	 * @param mimeType
	 *          the file's MIME type, or null.
	 * @param offerContents
	 *          true to offer the file's bytes (an InputStream) under its MIME
	 *          type too.
	 */
	public FileTransferable(File file, String mimeType, boolean offerContents) {
		this.file = file;
		this.mimeType = mimeType;
		Vector v = new Vector();
		v.add(DataFlavor.javaFileListFlavor);
		v.add(DataFlavor.stringFlavor);
		if (offerContents && mimeType != null) {
			try {
				contentsFlavor = new DataFlavor(mimeType + ";class=java.io.InputStream");
				v.add(contentsFlavor);
			} catch (Exception e) {
				contentsFlavor = null;
			}
		}
		flavors = (DataFlavor[]) v.toArray(new DataFlavor[v.size()]);
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return mimeType;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[]) flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int a = 0; a < flavors.length; a++)
			if (flavors[a].equals(flavor))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			Vector list = new Vector();
			list.add(file);
			return list;
		}
		if (DataFlavor.stringFlavor.equals(flavor))
			return file.getAbsolutePath();
		if (contentsFlavor != null && contentsFlavor.equals(flavor))
			return new FileInputStream(file);
		throw new UnsupportedFlavorException(flavor);
	}
}
