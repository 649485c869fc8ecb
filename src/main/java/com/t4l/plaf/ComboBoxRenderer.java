package com.t4l.plaf;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.DefaultListCellRenderer;

/**
 * Renders combo box items that are JLabels (text and icon) as such. In the popup each item is
 * indented by its index, so a list of folders from the root down reads as a path.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
	/** Pixels of indent per level in the popup. */
	public static final int INDENT = 10;

	public ComboBoxRenderer() {
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		String text;
		Icon icon = null;
		if (value instanceof JLabel) {
			JLabel l = (JLabel) value;
			text = l.getText();
			icon = l.getIcon();
		} else {
			text = value == null ? "" : value.toString();
		}
		// The text is passed to super. The icon is set afterwards because super does not take it
		// from a text value.
		super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		setIcon(icon);
		// Index -1 is the closed combo box, which has no indent. Index 3 gives 30 + 2 = 32 pixels
		// on the left.
		int indent = index < 0 ? 0 : index * INDENT;
		setBorder(new EmptyBorder(1, 2 + indent, 1, 2));
		return this;
	}
}
