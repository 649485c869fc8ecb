/*
 * Table cell editor that shows a row's path in a styled text pane, where plain words are text and
 * model references and OR markers are embedded components. getTableCellEditorComponent rebuilds
 * the pane from the row's entry with replaceInEditor, and getCellEditorValue parses the pane back
 * into that same entry with convertFromEditor. The editor keeps the row and table model between
 * these two calls, so the value is written to the row last opened. replaceAsTextInEditor is the
 * plain-text counterpart used for rendering, writing models as <key> and OR as a bar.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.LanguageData;
import com.apple.speech.recognition.Model;
import com.apple.speech.recognition.OR;
import com.apple.speech.recognition.Path;
import com.apple.speech.recognition.Phrase;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.util.Enumeration;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PathEditor extends AbstractCellEditor implements TableCellEditor {
    PathTextPane fEditor;
    JScrollPane fScrollPane;
    DropTarget fDropTarget;
    int fRow = -1;
    int fColumn = -1;
    LanguageModelTableModel fModel = null;

    public PathEditor() {
        fEditor = new PathTextPane();
        fEditor.setBorder(null);
        fScrollPane = new JScrollPane(fEditor);
        fScrollPane.setBorder(null);
        fScrollPane.setAutoscrolls(true);

        // set up the drop target that we want
        fDropTarget = new DropTarget(fEditor, DnDConstants.ACTION_LINK, fEditor, true);

        ImageBorder ib = new ImageBorder();
        ib.setImageSource("dropzone.jpg");
        fScrollPane.setBorder(ib);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                    int row, int column) {
        fRow = row;
        fColumn = column;
        fModel = (LanguageModelTableModel)table.getModel();
        // The entry is always read from column 0, whatever column is being edited, and the pane is
        // cleared first.
        replaceInEditor(fEditor, (LanguageData)table.getModel().getValueAt(row, 0), true);
        fEditor.setTableModel((LanguageModelTableModel)table.getModel());
        return fScrollPane;
    }

    public Object getCellEditorValue() {
        try {
            // The row's entry is rebuilt in place before the document is returned; any failure is
            // printed and null is returned.
            convertFromEditor((LanguageData)fModel.getValueAt(fRow, 0), fEditor, fModel);
            return fEditor.getStyledDocument();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public void setFocus() {
        fEditor.requestFocus();
    }

    /**
     * Rebuilds data from the pane: text between components becomes trimmed Phrases, each
     * ModelReference becomes the table entry for its row, and each ORReference becomes a new OR.
     * For pane text hello, then a model reference, then world, data becomes Phrase hello, that
     * model, Phrase world.
     */
    public static LanguageData convertFromEditor(LanguageData data, JTextPane editor, LanguageModelTableModel model) {
        int lastComponentPosition = 0;
        Document d = editor.getDocument();

        // data is emptied first, so the result reflects only the pane.
        data.empty();
        int i;
        for (i=0; i < editor.getDocument().getLength(); i++) {
            // Moving the caret to each position is how that character's attributes are read; the
            // caret ends at the last position.
            editor.select(i, i);
            AttributeSet as = editor.getCharacterAttributes();
            Enumeration attributeNames = as.getAttributeNames();

            while (attributeNames.hasMoreElements()) {
                Object attr = attributeNames.nextElement();
                if (attr.equals(StyleConstants.CharacterConstants.ComponentAttribute)) {
                    Object comp = as.getAttribute(attr);
                    try {
                        // Takes the text from the previous component up to this one and trims it;
                        // gaps that hold only whitespace add no Phrase.
                        String phrase = d.getText(lastComponentPosition, i-lastComponentPosition).trim();
                        if (phrase.length() > 0) {
                            Phrase newPhrase = new Phrase(phrase);
                            data.append(newPhrase);
                        }
                        lastComponentPosition = i;
                    } catch (BadLocationException ble) {
                        lastComponentPosition = i;
                    }

                    // A reference is resolved through its row index in the table, not through the
                    // text it shows.
                    if (comp instanceof ModelReference) {
                        ModelReference mr = (ModelReference)comp;
                        data.append((LanguageData)model.getValueAt(mr.getRow(), 0));
                    } else if (comp instanceof ORReference) {
                        data.append(new OR());
                    }
                }
            }
        }

        try {
            // Handles the text after the last component, or the whole pane when there are no
            // components.
            String phrase = d.getText(lastComponentPosition, i-lastComponentPosition).trim();
            if (phrase.length() > 0) {
                Phrase newPhrase = new Phrase(phrase);
                data.append(newPhrase);
            }
        } catch (BadLocationException ble) {
        }
        return data;
    }

    /**
     * Inserts data's items at the caret as text and components, recursing into nested paths, and
     * returns the position after the last insert. With Phrase call then Model name starting at 0,
     * call and a space fill 0..4, the reference sits at 5 with a space at 6, and 7 is returned.
     */
    public static int replaceInEditor(PathTextPane editor, LanguageData data, boolean clear) {
        if (clear) {
            editor.selectAll();
            // Clearing removes the old contents without touching the clipboard.
            editor.replaceSelection("");
        }
        // With clear set, the caret is at 0 after the replacement; a nested call starts wherever
        // the caret is.
        int pos = editor.getCaret().getDot();
        try {
            Enumeration list = data.getEnumeration();
            StyledDocument doc = (StyledDocument)editor.getDocument();

            int oldpos = pos;
            while (list.hasMoreElements()) {
                LanguageData d = (LanguageData)list.nextElement();

                if (d instanceof Phrase) {
                    doc.insertString(pos, d.getKey() + " ", null);
                    pos += d.getKey().length() + 1;
                } else if (d instanceof Model) {
                    editor.select(pos, pos);
                    // insertComponent puts the component at the selected position, so the
                    // following space goes at pos+1 and two positions are used.
                    ModelReference mr = new ModelReference(d.getModel(), d.getKey(), d.getRow());
                    editor.insertComponent(mr);
                    doc.insertString(pos+1, " ", null);
                    pos += 2;

                    // The first reference to a row registers its document; later references to
                    // that row adopt it, so editing any of them edits all, and each of their
                    // listeners writes the shared text back to that row.
                    Integer key = new Integer(d.getRow());
                    if (editor.fLinkedRefs.containsKey(key)) {
                        mr.setDocument((Document)editor.fLinkedRefs.get(key));
                    } else {
                        editor.fLinkedRefs.put(key, mr.getDocument());
                    }
                } else if (d instanceof Path) {
                    pos = replaceInEditor(editor, d, false);
                } else if (d instanceof OR) {
                    editor.select(pos, pos);
                    editor.insertComponent(new ORReference());
                    doc.insertString(pos+1, " ", null);
                    pos += 2;
                }

                if (d.isOptional()) {
                }
                oldpos = pos;
            }
            return pos;
        } catch (Throwable t) {t.printStackTrace();}
        return pos;
    }

    /**
     * Follows the same walk as replaceInEditor but inserts plain text only: a Model adds <key> and
     * a space, using key length plus 3 positions, so name takes 7, and an OR adds a bar and a
     * space. Clearing goes through the pane's reset.
     */
    public static int replaceAsTextInEditor(PathTextPane editor, LanguageData data, boolean clear) {
        if (clear) {
            editor.reset();
        }
        int pos = editor.getCaret().getDot();
        try {
            Enumeration list = data.getEnumeration();
            StyledDocument doc = (StyledDocument)editor.getDocument();

            int oldpos = pos;
            while (list.hasMoreElements()) {
                LanguageData d = (LanguageData)list.nextElement();

                if (d instanceof Phrase) {
                    doc.insertString(pos, d.getKey() + " ", null);
                    pos += d.getKey().length() + 1;
                } else if (d instanceof Model) {
                    doc.insertString(pos, "<" + d.getKey() + "> ", null);
                    pos += d.getKey().length() + 3;
                } else if (d instanceof Path) {
                    pos = replaceAsTextInEditor(editor, d, false);
                } else if (d instanceof OR) {
                    doc.insertString(pos, "| ", null);
                    pos += 2;
                }

                if (d.isOptional()) {
                }
                oldpos = pos;
            }
            return pos;
        } catch (Throwable t) {t.printStackTrace();}
        return pos;
    }
}
