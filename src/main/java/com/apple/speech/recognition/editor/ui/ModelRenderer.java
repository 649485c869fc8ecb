/*
 * Draws a model cell as its key in angle brackets followed by " = ", so a key city shows as
 * "<city> = ". One wrapping, read-only text area is reused for every cell, and each call changes
 * only its text, background and border.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.Model;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class ModelRenderer implements TableCellRenderer {
    JTextArea fRenderer = new JTextArea();

    ImageBorder fUnselectedBorder = new ImageBorder();
    ImageBorder fFocusedBorder = null;
    Color fFocusedColor = new Color(240, 240, 240);

    public ModelRenderer () {
        fRenderer.setWrapStyleWord(true);
        fRenderer.setLineWrap(true);
        fRenderer.setFont(new Font(".Aqua Kana", Font.ITALIC, 12));
        fUnselectedBorder.setBorderInsets(new Insets(10, 10, 10, 10));
        fRenderer.setBorder(fUnselectedBorder);
        fRenderer.setEditable(false);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                            boolean hasFocus, int row, int column) {

        fRenderer.setText("<" + ((Model)value).getKey() + "> = ");

        if (hasFocus) {
            fRenderer.setBackground(fFocusedColor);
            // The focused image border is built on first focus and then reused. Unfocused cells
            // get a white background and an image border with no image, which paints nothing but
            // keeps 10-pixel insets.
            if (fFocusedBorder == null) {
                fFocusedBorder = new ImageBorder("file.jpg");
                fFocusedBorder.setBorderInsets(new Insets(10, 10, 10, 10));
            }
            fRenderer.setBorder(fFocusedBorder);
        }
        else {
                fRenderer.setBackground(Color.white);
            fRenderer.setBorder(fUnselectedBorder);
        }
        return fRenderer;
    }
}
