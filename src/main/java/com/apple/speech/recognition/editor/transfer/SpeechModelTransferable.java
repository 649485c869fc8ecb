/*
 * Carries a table cell's language data through drag-and-drop under one custom MIME flavor,
 * together with the row, column and document it came from. The flavor is created once in the
 * static block and placed in each instance's one-element array. getTransferDataFlavors returns a
 * copy of that array, and getTransferData returns the wrapped TableSourced for any flavor
 * argument.
 */
package com.apple.speech.recognition.editor.transfer;

import com.apple.speech.recognition.LanguageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.text.Document;

public class SpeechModelTransferable implements Transferable {
    /**
     * Records where a dragged value came from; row and column start at -1, but the only
     * constructor overwrites both.
     */
    public static class TableSourced {
        public LanguageData fValue;
        public int fRow = -1;
        public int fColumn = -1;
        public Document fModel;

        public TableSourced (int r, int c, LanguageData val, Document model) {
            fRow = r;
            fColumn = c;
            fValue = val;
            fModel = model;
        }
    }

    public static DataFlavor kSpeechModelFlavor;
    static {
        try {
            kSpeechModelFlavor = new DataFlavor("application/x-apple-speech-model");
        } catch (Throwable t) {}
    }

    private DataFlavor[] fDataFlavors = { null };
    private TableSourced fData;

    public SpeechModelTransferable(TableSourced data) {
        fData = data;
        fDataFlavors[0] = kSpeechModelFlavor;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[])fDataFlavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return fDataFlavors[0].equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor)
            throws IOException, UnsupportedFlavorException {
        return fData;
    }
}
