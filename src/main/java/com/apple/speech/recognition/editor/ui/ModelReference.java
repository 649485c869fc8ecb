/*
 * Text field that stands for one model row inside a path editor and writes edits back as that
 * row's key. setText records the row and attaches a document listener that copies the whole text
 * into the row's entry and fires a cell update, so typing here renames the model in the table.
 * PathEditor makes fields for the same row share one document, which keeps them in step.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.LanguageData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ModelReference extends JTextField {
    int fRow = -1;
    LanguageModelTableModel fTableModel;

    public ModelReference(LanguageModelTableModel lmmodel) {
        fTableModel = lmmodel;

        // The image border sits outside a one-pixel line border in the same grey as the
        // background.
        ImageBorder b = new ImageBorder("smfile.jpg");
        b.setBorderInsets(new Insets(5, 5, 5, 5));
        setBorder(BorderFactory.createCompoundBorder(b,
            BorderFactory.createLineBorder(new Color(240, 240, 240), 1)));
        setBackground(new Color(240, 240, 240));
        setForeground(Color.black);
        setFont(new Font(".Aqua Kana", Font.ITALIC, 12));
    }

    public ModelReference(LanguageModelTableModel lmmodel, String txt, int row) {
        this(lmmodel);
        setText(txt, row);
    }

    public int getRow() { return fRow; }
    public LanguageModelTableModel getModel() { return fTableModel; }

    /**
     * Swaps in another document and records the row it belongs to.
     */
    public void setDocument(Document d, int row) {
        super.setDocument(d);
        fRow = row;
    }

    // Keeps the key of the referenced row in sync with the edited text.
    public void setText(String txt, int row) {
        // The row is set first: listeners added by earlier calls fire on this text change too.
        fRow = row;
        super.setText(txt);

        DocumentListener al = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateIt(); }
            public void removeUpdate(DocumentEvent e) { updateIt(); }
            public void changedUpdate(DocumentEvent e) { updateIt(); }

            void updateIt() {
                ((LanguageData)fTableModel.getValueAt(fRow, 0)).setKey(getText());
                fTableModel.fireTableCellUpdated(fRow, 0);
            }
        };
        getDocument().addDocumentListener(al);
    }
}
