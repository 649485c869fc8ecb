package com.t4l.dock;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The preference panel for hiding the Dock and menu bar while the program runs; it says when the
 * change needs a relaunch.
 */
class DockPreference extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JCheckBox box = new JCheckBox("Hide the Dock and menu bar while this program is in front");
	private final JLabel relaunch = new JLabel("The change takes effect the next time the program starts.");

	DockPreference() {
		super(new BorderLayout());
		add(box, BorderLayout.NORTH);
		add(relaunch, BorderLayout.SOUTH);
		// The box and the label start from the stored setting, not from a default.
		box.setSelected(DockManager.isAppAutoHide());
		relaunch.setVisible(DockManager.isRelaunchNeeded());
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DockManager.setAppAutoHide(box.isSelected());
				// Read again after each toggle, since a toggle can make a relaunch needed or no
				// longer needed.
				relaunch.setVisible(DockManager.isRelaunchNeeded());
			}
		});
	}
}
