package com.t4l.window;

import com.t4l.window.resources.Messages;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu: Minimize, then one item per open document window (the menu's own window
 * checked); choosing one brings that window to the front.
 */
public class WindowMenu {
	private WindowMenu() {
	}

	public static JMenu createJMenu(final JFrame owner) {
		final JMenu menu = new JMenu(Messages.getString("WindowMenu.Window")); //$NON-NLS-1$
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild(menu, owner);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild(menu, owner);
		return menu;
	}

	private static void rebuild(JMenu menu, final JFrame owner) {
		menu.removeAll();
		JMenuItem minimize = new JMenuItem(Messages.getString("WindowMenu.Minimize")); //$NON-NLS-1$
		minimize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				owner.setExtendedState(owner.getExtendedState() | Frame.ICONIFIED);
			}
		});
		menu.add(minimize);
		Frame[] frames = WindowManager.getFrames();
		if (frames.length > 0)
			menu.addSeparator();
		for (int i = 0; i < frames.length; i++) {
			final Frame f = frames[i];
			if (!f.isVisible())
				continue;
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(f.getTitle(), f == owner);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
						f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
					f.toFront();
					f.requestFocus();
				}
			});
			menu.add(item);
		}
	}
}
