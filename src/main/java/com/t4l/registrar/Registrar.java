package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.win32.registry.Registry;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The registration of a program: whether a valid registration code is stored for it, the
 * dialog where the user types a code, and storing (or removing) the code.
 * <p>
 * A code is stored in the local preferences and in the hidden store, under
 * "&lt;application&gt;.registrationKey" (and its version under
 * "&lt;application&gt;.registrationVersion"); it counts only if <code>Code.isValid()</code>
 * accepts it.
 */
public abstract class Registrar {
	/** The answer of <code>register()</code> to a code that is missing or not valid. */
	public static final String INVALID_CODE = "Missing or invalid code";

	/**
	 * Set only while showDialog() is showing the dialog; getDialog() returns it.
	 */
	private JDialog dialog;

	/**
	 * Made by showDialog() and read by registerOnline(). It is null before the first dialog and
	 * keeps the last dialog's choice after that dialog closes.
	 */
	private JCheckBox onlineBox;

	public abstract String getApplicationName();

	public abstract int getApplicationVersion();

	/** The address that completes a registration online; the code is added at its end. */
	public abstract String getCompletionURL();

	/** The picture shown in the registration dialog. */
	public abstract BufferedImage getImage();

	/**
	 * register() writes and removes entries under these three names in both stores. isRegistered()
	 * and getCode() read the key name.
	 */
	protected String getKeyName(String application) {
		return application + ".registrationKey";
	}

	protected String getVersionName(String application) {
		return application + ".registrationVersion";
	}

	protected String getUserName(String application) {
		return application + ".registrationName";
	}

	/** Tells whether a code is valid for the given application and version. */
	public boolean isValid(String application, int version, String code) {
		return Code.isValid(code, application, version);
	}

	/** Tells whether a valid code of this program is stored. */
	public boolean isRegistered() {
		// Either store is enough. The code read is checked again on every call; the answer is not
		// kept.
		return isValid(getApplicationName(), getApplicationVersion(), getCode(PreferenceManager.nonroaming))
			|| isValid(getApplicationName(), getApplicationVersion(), getCode(PreferenceManager.hidden));
	}

	/** Tells whether a valid code of this program is stored; the frame is the owner of any message. */
	public boolean isRegistered(Frame owner) {
		return isRegistered();
	}

	private String getCode(PreferenceManager p) {
		return p.getString(getKeyName(getApplicationName()), null);
	}

	/** Returns the stored registration code, or "Unregistered". */
	public String getCode() {
		// The local preferences are read first. The hidden store is read only when they hold no
		// code at all.
		String s = getCode(PreferenceManager.nonroaming);
		if (s == null)
			s = getCode(PreferenceManager.hidden);
		if (s == null || !isRegistered())
			return "Unregistered";
		return s;
	}

	/** Tells whether the program may no longer be used until it is registered. */
	public boolean isLockedDown() {
		return false;
	}

	/** Tells whether the user can register the program from the dialog. */
	public boolean canRegister() {
		return true;
	}

	/**
	 * Tells whether the program was installed as it should be: on Windows its installer
	 * makes the program's key in the registry; other systems have no such record.
	 */
	public boolean isInstalledCorrectly() {
		if (!OSTricks.usingWindows)
			return true;
		// Only a subkey whose name equals the application name, ignoring case, counts.
		String[] apps = Registry.getSubkeys(Registry.PATH_T4L);
		for (int a = 0; a < apps.length; a++) {
			if (apps[a].equalsIgnoreCase(getApplicationName()))
				return true;
		}
		return false;
	}

	public String registrationDialogTitle() {
		return "Register " + getApplicationName();
	}

	/** The text of the registration dialog. */
	public String getText() {
		if (isRegistered())
			return getApplicationName() + " is registered.";
		return "Please enter the registration code of " + getApplicationName() + ".";
	}

	/** Tells whether the user asked, in the dialog, to complete the registration online. */
	public boolean registerOnline() {
		return onlineBox != null && onlineBox.isSelected();
	}

	/** Returns the registration dialog while it is shown, or null. */
	public JDialog getDialog() {
		return dialog;
	}

	/**
	 * Checks a code, and stores it if <code>commit</code> is true. Committing an empty
	 * code removes the stored registration.
	 *
	 * @param serialNumber the code
	 * @param name the name of the user
	 * @return null if the code is valid, or the reason it was refused
	 */
	public String register(String serialNumber, String name, boolean commit) {
		// Normalized first, so the stored code is upper case, without dashes or spaces.
		String code = Code.normalize(serialNumber);
		String app = getApplicationName();
		// A code that is empty after normalizing (only dashes and spaces) always gets
		// INVALID_CODE, even when commit removes the registration.
		if (code == null || code.length() == 0) {
			if (commit) {
				PreferenceManager[] stores = { PreferenceManager.nonroaming, PreferenceManager.hidden };
				for (int a = 0; a < stores.length; a++) {
					// All three entries are removed from both stores, and each store is saved.
					stores[a].remove(getKeyName(app));
					stores[a].remove(getVersionName(app));
					stores[a].remove(getUserName(app));
					stores[a].save();
				}
			}
			return INVALID_CODE;
		}
		// A refused code changes nothing in the stores, even with commit.
		if (!isValid(app, getApplicationVersion(), code))
			return INVALID_CODE;
		if (commit) {
			PreferenceManager[] stores = { PreferenceManager.nonroaming, PreferenceManager.hidden };
			for (int a = 0; a < stores.length; a++) {
				stores[a].setString(getKeyName(app), code);
				// The version stored is the program's own, the one the code was just checked
				// against.
				stores[a].setInt(getVersionName(app), getApplicationVersion());
				stores[a].setString(getUserName(app), name);
				stores[a].save();
			}
		}
		return null;
	}

	/**
	 * Shows the registration dialog, until the user registers or closes it. When the
	 * program is locked down and is still not registered, the program ends.
	 *
	 * @return whether the program is registered
	 */
	public boolean showDialog(Frame owner) {
		// Modal: setVisible(true) below returns only once the dialog is hidden.
		final JDialog d = new JDialog(owner, registrationDialogTitle(), true);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		BufferedImage image = null;
		try {
			// If getImage() fails, the picture is left out and the dialog is still shown.
			image = getImage();
		} catch (RuntimeException e) {
			System.err.println("Registrar: no picture for the dialog: " + e);
		}
		if (image != null)
			content.add(new JLabel(new ImageIcon(image)), BorderLayout.WEST);

		JPanel center = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1;
		JTextArea text = new JTextArea(getText(), 6, 36);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		text.setOpaque(false);
		center.add(text, c);
		final JTextField nameField = new JTextField(24);
		final JTextField codeField = new JTextField(24);
		// Made even when canRegister() is false; registerOnline() then reads this unchecked box.
		onlineBox = new JCheckBox("Complete the registration online");
		if (canRegister()) {
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0;
			center.add(new JLabel("Name:"), c);
			c.gridx++;
			c.weightx = 1;
			center.add(nameField, c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			center.add(new JLabel("Code:"), c);
			c.gridx++;
			c.weightx = 1;
			center.add(codeField, c);
			c.gridy++;
			center.add(onlineBox, c);
		}
		content.add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Taken once, when the dialog is built; it only chooses the label of the close button.
		final boolean lockedDown = isLockedDown();
		JButton close = new JButton(lockedDown ? "Quit" : "Continue");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		if (canRegister()) {
			JButton register = new JButton("Register");
			register.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String code = codeField.getText();
					// Commits at once. A refused code keeps the dialog open and shows the reason.
					String r = register(code, nameField.getText(), true);
					if (r != null) {
						JOptionPane.showMessageDialog(d, r, registrationDialogTitle(), JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Upgrade codes are not completed online. The address gets the code in its
					// normalized form, as stored.
					if (registerOnline() && !Code.isUpgradeCode(code))
						OSTricks.openURL(getCompletionURL() + Code.normalize(code));
					d.setVisible(false);
				}
			});
			buttons.add(register);
			d.getRootPane().setDefaultButton(register);
		}
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);
		d.setContentPane(content);
		d.pack();
		d.setLocationRelativeTo(owner);
		dialog = d;
		// The dialog field is cleared and the window disposed even if showing it throws.
		try {
			d.setVisible(true);
		} finally {
			dialog = null;
			d.dispose();
		}
		// Asked again after the dialog, so a code stored in it counts. isLockedDown() is also
		// asked again here, not taken from lockedDown.
		boolean registered = isRegistered();
		if (!registered && isLockedDown())
			lockDown();
		return registered;
	}

	/** Ends the program, which may not be used any longer unregistered. */
	protected void lockDown() {
		System.exit(0);
	}
}
