/*
 * Fixed 40 by 40 label reading OR, drawn opaque on a light grey that matches the one-pixel line
 * inside its image border; path editors insert it as the inline marker for an OR item.
 */
package com.apple.speech.recognition.editor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ORReference extends JLabel {
    public ORReference() {
        setHorizontalAlignment(JLabel.CENTER);
        setText("OR");

        setOpaque(true);

        ImageBorder b = new ImageBorder("rndsqrenabled.jpg");
        b.setBorderInsets(new Insets(4, 4, 4, 4));
        setBorder(BorderFactory.createCompoundBorder(b,
            BorderFactory.createLineBorder(new Color(235, 235, 235), 1)));
        setBackground(new Color(235, 235, 235));
        setFont(new Font(".Aqua Kana", Font.BOLD, 14));
        setMinimumSize(new Dimension(40, 40));
        setMaximumSize(new Dimension(40, 40));
    }
}
