package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A small toolbar control: the action's icon fitted into a fixed size, with an optional popup
 * menu that opens below it when it is clicked (the action itself then does not fire).
 */
public class ToolbarWidget extends JButton {
	private final int iconWidth, iconHeight;
	private JPopupMenu popupMenu;

	/**
	 * @param action the action of the button
	 * @param iconWidth the width the icon is fitted into
	 * @param iconHeight the height the icon is fitted into
	 */
	public ToolbarWidget(Action action, int iconWidth, int iconHeight) {
		super(action);
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		// The component name is the action's name.
		setName((String) action.getValue(Action.NAME));
		setFocusPainted(false);
		setBorderPainted(false);
		// No border or fill is drawn, only the icon and text.
		setContentAreaFilled(false);
		setMargin(new Insets(1, 1, 1, 1));
		setVerticalTextPosition(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.TRAILING);
		setIcon(fit((Icon) action.getValue(Action.SMALL_ICON)));
	}

	private Icon fit(Icon icon) {
		// A null or empty icon is used as given.
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return icon;
		// One factor for both axes keeps the proportions; small icons are scaled up too. A 32x24
		// icon in 16x16 gets min(0.5, 0.667) = 0.5, so it becomes 16x12.
		float s = Math.min(iconWidth / (float) icon.getIconWidth(),
				iconHeight / (float) icon.getIconHeight());
		// An exact fit keeps the icon itself.
		if (s == 1f)
			return icon;
		return new ScaledIcon(icon, s);
	}

	/**
	 * Clicking the widget now shows this menu instead of performing the action.
	 */
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
		repaint();
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	protected void fireActionPerformed(ActionEvent e) {
		if (popupMenu != null) {
			// A second click on the widget closes the open menu.
			if (popupMenu.isShowing())
				popupMenu.setVisible(false);
			else
				popupMenu.show(this, 0, getHeight());
			return;
		}
		super.fireActionPerformed(e);
	}

	/**
	 * With a popup menu, listeners go to the menu items, as with ToolbarButton.
	 */
	public void addActionListener(ActionListener l) {
		// Only the items present at this call get the listener. Listeners added before
		// setPopupMenu stay on the button.
		if (popupMenu != null) {
			for (int i = 0; i < popupMenu.getComponentCount(); i++) {
				Component c = popupMenu.getComponent(i);
				if (c instanceof javax.swing.AbstractButton)
					((javax.swing.AbstractButton) c).addActionListener(l);
			}
		} else {
			super.addActionListener(l);
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (popupMenu != null) {
			// a small arrow in the lower right corner marks the menu
			int x = getWidth() - 7, y = getHeight() - 5;
			// A disabled widget draws the arrow in a lighter colour.
			g.setColor(isEnabled() ? getForeground() : getForeground().brighter());
			g.fillPolygon(new int[] { x, x + 5, x + 2 }, new int[] { y, y, y + 3 }, 3);
		}
	}
}
