package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Two icons side by side: the second one (such as a popup arrow) right of the
 * first, aligned with its bottom.
 */
public class CompositeIcon implements Icon {
	Icon icon1, icon2;

	String description;

	public CompositeIcon(Icon icon1, Icon icon2, String description) {
		this.icon1 = icon1;
		this.icon2 = icon2;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A missing icon takes no space.
	 */
	private int w(Icon i) {
		return i == null ? 0 : i.getIconWidth();
	}

	private int h(Icon i) {
		return i == null ? 0 : i.getIconHeight();
	}

	public int getIconWidth() {
		return w(icon1) + w(icon2);
	}

	public int getIconHeight() {
		return Math.max(h(icon1), h(icon2));
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int h = getIconHeight();
		if (icon1 != null)
			icon1.paintIcon(c, g, x, y + (h - h(icon1)) / 2);
		if (icon2 != null)
			icon2.paintIcon(c, g, x + w(icon1), y + h - h(icon2));
	}
}
