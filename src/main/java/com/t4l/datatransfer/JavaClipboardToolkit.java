package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Moves Java objects through the clipboard and drag and drop within this
 * program: the object itself travels, with its text as plain text for other
 * programs.
 */
public class JavaClipboardToolkit {

	/** The flavor of an object that stays in this Java VM. */
	public static final DataFlavor OBJECT_FLAVOR = createFlavor();

	private static DataFlavor createFlavor() {
		try {
			// A JVM-local flavor hands over the object itself rather than a serialized copy, so it
			// works only within this VM; the class Object lets any object travel.
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object");
		} catch (ClassNotFoundException e) {
			// Wrapped as unchecked so the flavor can be made in a field initializer.
			throw new RuntimeException(e);
		}
	}

	public JavaClipboardToolkit() {
	}

	/** A transferable that carries the object. */
	public Transferable encodeTransferable(final Object obj) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { OBJECT_FLAVOR, DataFlavor.stringFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return OBJECT_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (OBJECT_FLAVOR.equals(flavor))
					return obj;
				if (DataFlavor.stringFlavor.equals(flavor))
					return String.valueOf(obj);
				throw new UnsupportedFlavorException(flavor);
			}
		};
	}

	/** The object a transferable made by this toolkit carries, or null. */
	public Object decodeTransferable(Transferable t) {
		// Null for any other transferable or a failed read, so callers can go on to other kinds.
		if (t == null || !t.isDataFlavorSupported(OBJECT_FLAVOR))
			return null;
		try {
			return t.getTransferData(OBJECT_FLAVOR);
		} catch (Exception e) {
			return null;
		}
	}
}
