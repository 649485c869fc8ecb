package com.t4l.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The "Debug" menu: a check box for each switch of the <code>Debugger</code>, and an item
 * that turns debugging off. It is added to a menu bar and shown only while debugging is on.
 */
public class DebugMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * NAMES[0] is debugging itself and gets no check box; item a switches bit 1 << (a + 1), so
	 * item 0 is mask 2, "Show Repaints".
	 */
	private final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[Debugger.NAMES.length - 1];

	public DebugMenu(JMenuBar menuBar) {
		super("Debug");
		for (int a = 0; a < items.length; a++) {
			final int mask = 1 << (a + 1);
			items[a] = new JCheckBoxMenuItem(Debugger.NAMES[a + 1]);
			items[a].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Debugger.setMask(mask, ((JCheckBoxMenuItem) e.getSource()).isSelected());
				}
			});
			add(items[a]);
		}
		addSeparator();
		JMenuItem off = new JMenuItem("Stop Debugging");
		off.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Debugger.setDebugging(false);
			}
		});
		add(off);
		menuBar.add(this);
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Debugger tells listeners on whatever thread made the change, and update touches
				// Swing, so it runs on the event thread.
				if (SwingUtilities.isEventDispatchThread())
					update();
				else
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							update();
						}
					});
			}
		});
		// Matches the current state; the menu stays hidden while debugging is off.
		update();
	}

	void update() {
		setVisible(Debugger.isDebugging());
		for (int a = 0; a < items.length; a++)
			items[a].setSelected(Debugger.getMask(1 << (a + 1)));
	}
}
