package com.t4l.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A fixed (not floatable) toolbar of ToolbarButtons, with calls that reach every button or every
 * popup item made for one action.
 */
public class Toolbar extends JToolBar {
	public Toolbar() {
		this(SwingConstants.HORIZONTAL);
	}

	/**
	 * @param orientation SwingConstants.HORIZONTAL (0) or VERTICAL (1)
	 */
	public Toolbar(int orientation) {
		super(orientation);
		// Not floatable, so the bar cannot be dragged off its window.
		setFloatable(false);
		setRollover(true);
		setOpaque(false);
		// This runs inside the constructor, before a subclass's own field initialisers have run.
		addToolbarButtons();
	}

	/**
	 * Called by the constructor; subclasses that build their buttons up front override it.
	 */
	public void addToolbarButtons() {
	}

	/**
	 * Enables or disables every button and popup menu item of this toolbar whose action is the
	 * given one.
	 */
	public void setEnabled(Action action, boolean b) {
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) c;
				// Actions are compared by identity.
				if (button.getAction() == action)
					button.setEnabled(b);
				// Popup items with the action are also switched, even when the button's own action
				// is a different one.
				JPopupMenu popup = null;
				if (button instanceof ToolbarButton)
					popup = ((ToolbarButton) button).getPopupMenu();
				else if (button instanceof ToolbarWidget)
					popup = ((ToolbarWidget) button).getPopupMenu();
				if (popup != null) {
					// Only the direct items of the popup are searched.
					for (int j = 0; j < popup.getComponentCount(); j++) {
						Component item = popup.getComponent(j);
						if (item instanceof JMenuItem && ((JMenuItem) item).getAction() == action)
							item.setEnabled(b);
					}
				}
			}
		}
	}

	/** Large (true) or small (false) icons on every ToolbarButton. */
	public void setLargeIcon(boolean large) {
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			// Other components are left as they are.
			if (c instanceof ToolbarButton)
				((ToolbarButton) c).setLargeIcon(large);
		}
		// Button sizes change, so the layout is redone.
		revalidate();
		repaint();
	}

	/** Shows or hides the labels of every ToolbarButton. */
	public void setTextVisible(boolean visible) {
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof ToolbarButton)
				((ToolbarButton) c).setTextVisible(visible);
		}
		revalidate();
		repaint();
	}
}
