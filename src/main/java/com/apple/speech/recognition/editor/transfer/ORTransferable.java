/*
 * Wraps one ORSymbol for Swing drag-and-drop or the clipboard under a single custom MIME flavor;
 * the flavor is built once in the static block and placed in each instance's one-element array,
 * which getTransferDataFlavors hands out only as a copy.
 */
package com.apple.speech.recognition.editor.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ORTransferable implements Transferable {
    public static class ORSymbol {}

    public static DataFlavor kORFlavor;
    static {
        try {
            kORFlavor = new DataFlavor("application/x-apple-speech-or-symbol");
        } catch (Throwable t) {}
    }

    private DataFlavor[] fDataFlavors = {null};
    private ORSymbol fData;

    public ORTransferable(ORSymbol data) {
        fData = data;
        fDataFlavors[0] = kORFlavor;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[])fDataFlavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return fDataFlavors[0].equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor)
            throws IOException, UnsupportedFlavorException {
        // Returns the wrapped symbol whatever flavor argument is passed.
        return fData;
    }
}
