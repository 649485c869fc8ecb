package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel of settings that can be loaded, saved and shown in a modal OK/Cancel dialog.
 * OK saves the settings (when they are dirty); Cancel and closing the window load the saved
 * settings back; the optional Revert button loads them without closing.
 */
public abstract class SaveablePanel extends JPanel {
	/**
	 * Read once from the messages when the class loads. Not final, so callers may replace the
	 * text.
	 */
	public static String ok = Messages.getString("SaveablePanel.OK");
	public static String cancel = Messages.getString("SaveablePanel.Cancel");
	public static String revert = Messages.getString("SaveablePanel.Revert");

	/** Returned by showDialog when the dialog was closed with OK. */
	public static final int OK_OPTION = 1;
	/** Returned by showDialog when the dialog was cancelled or closed. */
	public static final int CANCEL_OPTION = 0;

	/** Puts the saved settings into the panel. */
	public abstract void load() throws Exception;

	/** Stores the settings of the panel; false if they could not be stored. */
	public abstract boolean save() throws Exception;

	/** Whether the panel shows settings other than the saved ones. */
	public abstract boolean isDirty();

	/** The text of the revert button, or null for no revert button. */
	protected String getRevertText() {
		return revert;
	}

	/** The title used by showDialog when it is given none. */
	public String getDialogTitle() {
		return "";
	}

	/**
	 * Shows this panel in a modal, resizable dialog over the window of the given component, and
	 * returns OK_OPTION (1) when it was closed with OK and the settings were saved, CANCEL_OPTION
	 * (0) otherwise.
	 */
	public int showDialog(Component parent, String title) {
		return showDialog(parent, title, true, true);
	}

	/**
	 * Shows this panel in a modal dialog over the window of the given component, and returns
	 * OK_OPTION when it was closed with OK and the settings were saved, CANCEL_OPTION otherwise.
	 */
	public int showDialog(Component parent, String title, boolean modal, boolean resizable) {
		if (title == null)
			title = getDialogTitle();
		// A Window parent is used itself; any other component uses the window it sits in.
		Window w = parent == null ? null
				: (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		final JDialog dialog;
		if (w instanceof Frame)
			dialog = new JDialog((Frame) w, title, modal);
		else if (w instanceof Dialog)
			dialog = new JDialog((Dialog) w, title, modal);
		else
			dialog = new JDialog((Frame) null, title, modal);
		dialog.setResizable(resizable);
		// An array, so the listeners can write the result. It starts as cancel, so every ending
		// except a successful OK counts as cancel.
		final int[] result = new int[] { CANCEL_OPTION };

		JButton okButton = new JButton(ok);
		JButton cancelButton = new JButton(cancel);
		JButton revertButton = getRevertText() == null ? null : new JButton(getRevertText());

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A panel that is not dirty counts as saved. If save() returns false, the
					// dialog stays open.
					if (!isDirty() || save()) {
						result[0] = OK_OPTION;
						dialog.setVisible(false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		if (revertButton != null) {
			revertButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reload();
				}
			});
		}
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.setVisible(false);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (revertButton != null)
			buttons.add(revertButton);
		buttons.add(cancelButton);
		buttons.add(okButton);
		JPanel contents = new JPanel(new BorderLayout());
		contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		// A component can have only one parent, so the panel is taken out of its old container
		// first.
		Component oldParent = getParent();
		if (oldParent instanceof java.awt.Container)
			((java.awt.Container) oldParent).remove(this);
		contents.add(this, BorderLayout.CENTER);
		contents.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(contents);
		// Enter presses OK.
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setLocationRelativeTo(w);
		// Closing the window only runs the windowClosing listener, which hides the dialog. The
		// result therefore stays cancel.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setVisible(true); // blocks until a button or the window hides it
		// Taken out of the dialog before it is disposed, so the panel can be shown again.
		contents.remove(this);
		dialog.dispose();
		// Any ending but OK discards the edits by loading the saved settings.
		if (result[0] != OK_OPTION)
			reload();
		return result[0];
	}

	/**
	 * Exceptions from load() are printed, not passed on.
	 */
	private void reload() {
		try {
			load();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
