package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A file dragged or copied: as a file list, and as its path in text.
 */
public class FileTransferable implements Transferable {
	/**
	 * The file list is for targets that take files; the path as text is for every other target.
	 */
	static final DataFlavor[] FLAVORS = { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };

	final File file;

	/**
	 * @param mimeType
	 *          the file's MIME type, or null.
	 * @param offerContents
	 *          true to offer the file's bytes under its MIME type too; every
	 *          caller passes false, so neither is used.
	 */
	public FileTransferable(File file, String mimeType, boolean offerContents) {
		this.file = file;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A clone, so a caller cannot change the shared array.
		return (DataFlavor[]) FLAVORS.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int a = 0; a < FLAVORS.length; a++)
			if (FLAVORS[a].equals(flavor))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			// A new one-file list on every call.
			Vector list = new Vector();
			list.add(file);
			return list;
		}
		if (DataFlavor.stringFlavor.equals(flavor))
			return file.getAbsolutePath();
		// Any other flavor throws, as Transferable requires.
		throw new UnsupportedFlavorException(flavor);
	}
}
