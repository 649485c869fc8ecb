package com.t4l.plaf;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Renders each font family name of a combo box in that font, at the size of the combo box's own
 * font. The closed combo box shows the name in the combo box's font.
 */
public class FontCellRenderer extends DefaultListCellRenderer {
	final JComboBox comboBox;
	final Hashtable fonts = new Hashtable();

	public FontCellRenderer(JComboBox comboBox) {
		this.comboBox = comboBox;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// super sets the list's font, so the font set below must come after it.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Font base = comboBox.getFont();
		// Index -1 is the closed combo box, which shows the name in the combo box's font.
		if (value != null && index >= 0) {
			String family = value.toString();
			int size = base.getSize();
			// The key includes the size, so a new combo box font size makes new fonts. Entries are
			// never removed.
			String key = family + "/" + size;
			Font f = (Font) fonts.get(key);
			if (f == null) {
				f = new Font(family, Font.PLAIN, size);
				// a family that cannot show its own name is written in the plain font
				if (f.canDisplayUpTo(family) != -1)
					f = base;
				fonts.put(key, f);
			}
			setFont(f);
		} else {
			setFont(base);
		}
		return this;
	}
}
