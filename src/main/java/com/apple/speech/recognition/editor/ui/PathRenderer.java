/*
 * Renders a row's path as plain text in one reused PathTextPane, which each call rebuilds from the
 * entry in column 0 and ends with a semicolon; failures are swallowed and the pane is returned as
 * it stands.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.LanguageData;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PathRenderer implements TableCellRenderer {
    PathTextPane fRenderer;

    public PathRenderer() {
        fRenderer = new PathTextPane();
        fRenderer.setBorder(new ImageBorder());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                    boolean hasFocus, int row, int column) {
        try {
            PathEditor.replaceAsTextInEditor(fRenderer, (LanguageData)((LanguageModelTableModel)table.getModel()).getValueAt(row, 0), true);
            // Puts the semicolon before the trailing space, so "call <name> " becomes "call
            // <name>; ", and an empty path shows just a semicolon.
            int insertAt = fRenderer.getDocument().getLength()-1;
            if (insertAt < 0) insertAt = 0;
            fRenderer.getDocument().insertString(insertAt, ";", null);
            fRenderer.setBackground(table.getBackground());
            return fRenderer;
        } catch (Throwable t) {
        }
        return fRenderer;
    }
}
