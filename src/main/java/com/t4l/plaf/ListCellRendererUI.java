package com.t4l.plaf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.DefaultListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A list renderer for lists whose values are components themselves (such as file labels): the
 * component is returned as its own cell, coloured with the list's selection colours when
 * selected. Other values are rendered as text.
 */
public class ListCellRendererUI implements ListCellRenderer {
	final DefaultListCellRenderer textRenderer = new DefaultListCellRenderer();

	public ListCellRendererUI() {
	}

	/**
	 * The value itself is returned as the cell, so the colours, font and border set here stay on
	 * that component after the list has painted it.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (!(value instanceof JComponent))
			return textRenderer.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
		JComponent c = (JComponent) value;
		c.setOpaque(true);
		if (isSelected) {
			c.setBackground(list.getSelectionBackground());
			c.setForeground(list.getSelectionForeground());
		} else {
			c.setBackground(list.getBackground());
			c.setForeground(list.getForeground());
		}
		c.setEnabled(list.isEnabled());
		c.setFont(list.getFont());
		// Both borders are one pixel wide, so gaining or losing focus never changes the cell's
		// size or shifts its contents.
		Color focus = list.getSelectionBackground().darker();
		c.setBorder(cellHasFocus ? (javax.swing.border.Border) new LineBorder(focus, 1)
				: new EmptyBorder(1, 1, 1, 1));
		return c;
	}
}
