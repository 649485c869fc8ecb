package com.t4l.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Base of the project's button UIs: subclasses give the outline of the button, and this class
 * fills it according to the button state (rollover, pressed, selected) before the icon and text
 * are painted by the basic UI.
 */
public abstract class AbstractButtonUI extends BasicButtonUI {

	/** The outline of the button, in its own coordinates. */
	protected abstract Shape getShape(AbstractButton b);

	/** Whether the outline is drawn when the button is neither rolled over, pressed nor selected. */
	protected boolean isOutlineAlwaysPainted(AbstractButton b) {
		// By default the outline follows the button's borderPainted setting.
		return b.isBorderPainted();
	}

	protected Color getOutlineColor(AbstractButton b) {
		return new Color(122, 152, 175);
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		// Rollover must be on for the model to report it. The content area is off because
		// paintBackground fills the outline itself.
		b.setRolloverEnabled(true);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
	}

	public void update(Graphics g, JComponent c) {
		// This replaces the default background fill. The fill is painted first so the icon and
		// text lie on top.
		paintBackground(g, (AbstractButton) c);
		paint(g, c);
	}

	/**
	 * Fills the outline: a light gradient on rollover, a darker one when pressed or selected,
	 * nothing otherwise (unless the outline is always painted).
	 */
	protected void paintBackground(Graphics g0, AbstractButton b) {
		// The fill works on a copy, so antialiasing and paint stay off the caller's graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ButtonModel m = b.getModel();
		Shape s = getShape(b);
		// A press counts only while armed, so dragging off the button shows it unpressed.
		boolean pressed = m.isArmed() && m.isPressed();
		boolean selected = b.isSelected();
		// A disabled button never shows rollover.
		boolean rollover = b.isEnabled() && m.isRollover();
		// The height is at least 1 so the gradient's two points differ even for a button of no
		// height.
		int h = Math.max(1, b.getHeight());
		if (pressed || selected) {
			g.setPaint(new GradientPaint(0, 0, new Color(0xb8c6d4), 0, h, new Color(0xd8e2ea)));
			g.fill(s);
		} else if (rollover) {
			g.setPaint(new GradientPaint(0, 0, new Color(0xffffff), 0, h, new Color(0xe4ecf2)));
			g.fill(s);
		} else if (b.isOpaque()) {
			g.setColor(b.getBackground());
			g.fill(s);
		}
		if (pressed || selected || rollover || isOutlineAlwaysPainted(b)) {
			Color c = getOutlineColor(b);
			// A disabled button's outline is drawn at alpha 80 of 255.
			if (!b.isEnabled())
				c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 80);
			g.setColor(c);
			g.draw(s);
		}
		g.dispose();
	}

	/**
	 * Installs a darker copy of the button's icon as its pressed and selected icons, and keeps
	 * them in step when the icon changes.
	 */
	public static void installDarkenedIcons(final AbstractButton b) {
		updateDarkenedIcons(b);
		// The client property marks the listener, so calling this again adds no second listener.
		if (b.getClientProperty(DARKENED_LISTENER) == null) {
			PropertyChangeListener l = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (AbstractButton.ICON_CHANGED_PROPERTY.equals(e.getPropertyName()))
						updateDarkenedIcons(b);
				}
			};
			b.putClientProperty(DARKENED_LISTENER, l);
			b.addPropertyChangeListener(l);
		}
	}

	private static final String DARKENED_LISTENER = "AbstractButtonUI.darkenedIconListener";

	private static void updateDarkenedIcons(AbstractButton b) {
		Icon icon = b.getIcon();
		if (icon == null) {
			b.setPressedIcon(null);
			b.setSelectedIcon(null);
			return;
		}
		// 0.75 scales each colour channel; for example, 200 becomes 150.
		Icon dark = new DarkenedIcon(icon, 0.75f);
		b.setPressedIcon(dark);
		b.setSelectedIcon(dark);
	}

	/**
	 * An icon that paints another icon with its colours scaled by a factor (alpha kept).
	 */
	public static class DarkenedIcon implements Icon {
		final Icon icon;
		final float factor;

		public DarkenedIcon(Icon icon, float factor) {
			this.icon = icon;
			this.factor = factor;
		}

		public int getIconWidth() {
			return icon.getIconWidth();
		}

		public int getIconHeight() {
			return icon.getIconHeight();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth(), h = getIconHeight();
			if (w <= 0 || h <= 0)
				return;
			// An ARGB image keeps the icon's transparent parts. The icon is darkened again on
			// every paint.
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			icon.paintIcon(c, g2, 0, 0);
			g2.dispose();
			int[] rgb = bi.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < rgb.length; i++) {
				// The shift must be unsigned (>>>) so alpha stays 0 to 255.
				int a = rgb[i] >>> 24;
				int r = (int) (((rgb[i] >> 16) & 0xff) * factor);
				int gr = (int) (((rgb[i] >> 8) & 0xff) * factor);
				int bl = (int) ((rgb[i] & 0xff) * factor);
				rgb[i] = (a << 24) | (r << 16) | (gr << 8) | bl;
			}
			bi.setRGB(0, 0, w, h, rgb, 0, w);
			g.drawImage(bi, x, y, null);
		}
	}
}
