package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that is moved back onto the screen (inside the screen insets, such as a task bar)
 * when it would otherwise be shown partly off screen.
 */
public class FixedPopupMenu extends JPopupMenu {
	public FixedPopupMenu(String name) {
		super(name);
		setName(name);
	}

	public void show(Component invoker, int x, int y) {
		// Only a showing invoker has a screen position; otherwise the menu is shown where asked,
		// unmoved.
		if (invoker != null && invoker.isShowing()) {
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, invoker);
			Rectangle screen = getScreenBounds(invoker);
			Dimension d = getPreferredSize();
			Point fixed = fit(p, d, screen);
			// The correction is found in screen coordinates and applied as the same offset to the
			// invoker-relative point: at screen x 1900 with a 200 wide menu and the screen ending
			// at 1920, x moves left by 180.
			x += fixed.x - p.x;
			y += fixed.y - p.y;
		}
		super.show(invoker, x, y);
	}

	/**
	 * Moves a box of size d at p so it lies inside the screen area (left/top edges win when it is
	 * larger than the screen).
	 */
	static Point fit(Point p, Dimension d, Rectangle screen) {
		int x = p.x, y = p.y;
		if (x + d.width > screen.x + screen.width)
			x = screen.x + screen.width - d.width;
		if (y + d.height > screen.y + screen.height)
			y = screen.y + screen.height - d.height;
		// The left and top checks run last, so a menu larger than the screen keeps its top-left
		// corner visible.
		if (x < screen.x)
			x = screen.x;
		if (y < screen.y)
			y = screen.y;
		return new Point(x, y);
	}

	private static Rectangle getScreenBounds(Component c) {
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Rectangle r;
		Insets in;
		if (gc != null) {
			r = gc.getBounds();
			in = tk.getScreenInsets(gc);
		} else {
			Dimension s = tk.getScreenSize();
			r = new Rectangle(0, 0, s.width, s.height);
			in = new Insets(0, 0, 0, 0);
		}
		return new Rectangle(r.x + in.left, r.y + in.top, r.width - in.left - in.right,
				r.height - in.top - in.bottom);
	}
}
