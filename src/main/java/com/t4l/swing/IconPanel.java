/*
 * Shows one icon centred at its own size; the preferred and minimum sizes are the icon's plus the
 * border insets, unless a preferred size was set or the icon is null.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A component that shows one icon at its natural size, centred.
 */
public class IconPanel extends JComponent {
	private final Icon icon;

	public IconPanel(Icon icon) {
		this.icon = icon;
		setOpaque(false);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || icon == null)
			return super.getPreferredSize();
		Insets i = getInsets();
		return new Dimension(icon.getIconWidth() + i.left + i.right, icon.getIconHeight() + i.top + i.bottom);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g) {
		if (icon == null)
			return;
		// In a space smaller than the icon these offsets turn negative, so the icon is cut evenly
		// on both sides.
		icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
	}
}
