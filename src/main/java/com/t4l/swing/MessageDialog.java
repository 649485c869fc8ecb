package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/** Implements a message dialog.  This does not hook into the JDK's
  * JOptionPane class, so it does not have the same appearance.
  * Here is an example:
  * <code>
  * int choice = MessageDialog.showDialog(
  * 	this, //frame to parent from
  * 	"A More Flexible Dialog", //dialog title
  * 	dialogIcon, //dialog icon
  * 	"Please choose one of these:  ", //text
  * 	"Some scrolling panel text here",
  * 	new String[]{
  * 		"These",
  * 		"And These",
  * 		"And Maybe These Too"
  * 	}, //buttons
  * 	null, //font applied to text
  * 	"optionChosenDialog", //key for always applying the chosen option
  * 	"optionChosenDialog", //key for not showing this dialog again
  * 	true //whether or not to make last button default
  * );
  * System.out.println("You chose option:  " + choice);
  * </code>
  */
public class MessageDialog {

	/** Yes/No options
	  */
	public static final int YES_NO_OPTIONS = 0;

	/** Cancel/No/Yes options
	  */
	public static final int CANCEL_NO_YES_OPTIONS = 1;

	/** No/Yes options
	  */
	public static final int NO_YES_OPTIONS = 2;

	// Icons
	public static final Icon INFORMATION_ICON =
		UIManager.getIcon("OptionPane.informationIcon");
	/**
	 * These are looked up once when the class loads, so they follow the look and feel active at
	 * that moment and may be null.
	 */
	public static final Icon ERROR_ICON =
		UIManager.getIcon("OptionPane.errorIcon");
	public static final Icon QUESTION_ICON =
		UIManager.getIcon("OptionPane.questionIcon");
	public static final Icon WARNING_ICON =
		UIManager.getIcon("OptionPane.warningIcon");

	/** Shows a warning dialog with the dontShowAgain option.  Using the other
	  * method and passing in WARNING_ICON would have the same effect.
	  */
	public static int showWarningDialog(
		Frame owner, String text, String dontShowAgainKey
	) {
		return showDialog(
			owner,
			Messages.getString("MessageDialog.WarningTitle"),
			WARNING_ICON,
			text,
			null,
			null,
			null,
			null,
			dontShowAgainKey,
			true
		);
	}

	/** Shows a question icon dialog with options using a standard title.
	  * @param owner The dialog owner
	  * @param text The question
	  * @param options The dialog options, one of YES_NO_OPTIONS,
	  * CANCEL_NO_YES_OPTIONS, or NO_YES_OPTIONS
	  */
	public static int showQuestionDialog(Frame owner, String text,
		int options) {
		return showQuestionDialog(owner, text, options, null);
	}

	/** Shows a question icon dialog with options.
	  * @param owner The dialog owner
	  * @param text The question
	  * @param options The dialog options, one of YES_NO_OPTIONS,
	  * CANCEL_NO_YES_OPTIONS, or NO_YES_OPTIONS
	  * @param title The dialog title, or null for a standard title
	  */
	public static int showQuestionDialog(Frame owner, String text,
		int options, String title) {
		if (title == null)
			title = Messages.getString("MessageDialog.QuestionTitle");
		// An unknown options value throws IllegalArgumentException before any dialog appears.
		String[] s = interpretOptions(options);

		return showDialog(
			owner, title, QUESTION_ICON, text, null, s, null, null, null, true
		);
	}

	/**
	 * Buttons are listed left to right, and the returned index counts from 0 in this order. For
	 * CANCEL_NO_YES_OPTIONS, 2 means Yes.
	 */
	public static String[] interpretOptions(int options) {
		switch (options) {
			case YES_NO_OPTIONS:
				return new String[] {
					Messages.getString("MessageDialog.Yes"),
					Messages.getString("MessageDialog.No"),
				};
			case CANCEL_NO_YES_OPTIONS:
				return new String[] {
					Messages.getString("MessageDialog.Cancel"),
					Messages.getString("MessageDialog.No"),
					Messages.getString("MessageDialog.Yes")
				};
			case NO_YES_OPTIONS:
				return new String[] {
					Messages.getString("MessageDialog.No"),
					Messages.getString("MessageDialog.Yes"),
				};
			default: throw new IllegalArgumentException(
				"Unrecognized options value: " + options
				+ ".  This should be one of the static members of "
				+ "MessageDialog, such as YES_NO_OPTIONS."
			);
		}
	}

	/** Shows an error dialog with a standard title.
	  * @param owner The dialog owner
	  * @param text The error message
	  */
	public static void showErrorDialog(Frame owner, String text) {
		showDialog(
			owner,
			Messages.getString("MessageDialog.ErrorTitle"),
			ERROR_ICON,
			text,
			null,
			null,
			null,
			null,
			null,
			true
		);
	}

	/** Displays a scrolling alternative message area.
	  */
	public static void showErrorDialog(Frame owner, String text,
		String scrollingPanel) {
		showDialog(
			owner,
			Messages.getString("MessageDialog.ErrorTitle"),
			ERROR_ICON,
			text,
			scrollingPanel,
			null,
			null,
			null,
			null,
			true
		);
	}

	/** Shows a warning dialog.
	  */
	public static void showWarningDialog(Frame owner, String text) {
		showWarningDialog(owner, text, false);
	}

	/** Shows a warning dialog.
	  */
	public static boolean showWarningDialog(Frame owner, String text,
		boolean offerCancel) {
		return showWarningDialog(owner, text, null, offerCancel);
	}

	/** Shows a warning dialog.
	  */
	public static boolean showWarningDialog(Frame owner, String text,
		String scrollingPanel, boolean offerCancel) {
		if (offerCancel) {
			int i = showDialog(
				owner,
				Messages.getString("MessageDialog.WarningTitle"),
				WARNING_ICON,
				text,
				scrollingPanel,
				new String[] {
					Messages.getString("MessageDialog.Cancel"),
					Messages.getString("MessageDialog.OK")
				},
				null,
				null,
				null,
				true
			);
			// Index 1 is OK. Cancel, closing the dialog, or a remembered -1 all give false.
			if (i == 1) return true;
			return false;
		} else {
			showDialog(
				owner,
				Messages.getString("MessageDialog.WarningTitle"),
				WARNING_ICON,
				text,
				scrollingPanel,
				new String[] {
					Messages.getString("MessageDialog.OK")
				},
				null,
				null,
				null,
				true
			);
			// Without a cancel button the result is always true, whatever the user did.
			return true;
		}
	}

	public static void showMessageDialog(Frame owner, String text) {
		showDialog(
			owner,
			Messages.getString("MessageDialog.MessageTitle"),
			INFORMATION_ICON,
			text,
			null,
			new String[] {
				Messages.getString("MessageDialog.OK")
			},
			null,
			null,
			null,
			true
		);
	}

	/** Removes all automatic responses.
	  */
	public static void clearAutomaticResponses() {
		// Assumes the roaming preferences exist. Unlike showDialog, these methods do not check for
		// null.
		Properties p = PreferenceManager.roaming.getFamily("messageDialog");
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String s = e.nextElement().toString();
			// Removes every key in the family, including both the don't-show-again and the
			// always-apply entries.
			PreferenceManager.roaming.remove(s);
		}
	}

	/** Indicates if any "automatic response" preferences are defined for this
	  * application.
	  */
	public static boolean areAutomaticResponsesDefined() {
		Properties p = PreferenceManager.roaming.getFamily("messageDialog");
		if (p.size() > 0) return true;
		return false;
	}

	/** Shows a dialog and returns the index of the chosen button, or -1.
	  * Note that the text parameter may contain HTML.
	  */
	public static int showDialog(Frame owner,
		String dialogTitle,
		Icon icon,
		String text,
		String scrollingPanel,
		String[] buttons,
		Font font,
		String alwaysApplyKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault) {
		return showDialog(
			owner,
			dialogTitle,
			icon,
			text,
			scrollingPanel,
			buttons,
			font,
			alwaysApplyKey,
			dontShowAgainKey,
			makeLastButtonDefault,
			true
		);
	}

	public static int showDialog(
		Frame owner,
		String dialogTitle,
		Icon icon,
		String text,
		String scrollingPanel,
		String[] buttons,
		Font font,
		String alwaysApplyKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault,
		boolean equalizeButtons) {

		// Get key details together.
		if (dontShowAgainKey != null)
			dontShowAgainKey = "messageDialog." + dontShowAgainKey;
		// Both keys share the messageDialog prefix so the family lookup in clearAutomaticResponses
		// finds them.
		if (alwaysApplyKey != null)
			alwaysApplyKey = "messageDialog." + alwaysApplyKey;

		// A stored don't-show-again answer is checked before an always-apply answer and wins if
		// both exist. Neither prompts the user.
		if (PreferenceManager.roaming != null &&
			PreferenceManager.roaming.isDefined(dontShowAgainKey))
			return PreferenceManager.roaming.getInt(dontShowAgainKey, -1);

		if (PreferenceManager.roaming != null &&
			PreferenceManager.roaming.isDefined(alwaysApplyKey))
			return PreferenceManager.roaming.getInt(alwaysApplyKey, -1);

		// An array holds the result because the anonymous listener cannot assign a local variable.
		// It stays -1 if the dialog is closed without a button.
		final int[] returnValue = new int[1];
		final JDialog dialog = new JDialog(owner, dialogTitle, true);
		returnValue[0] = -1;
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton b = (JButton)e.getSource();
				Container c = b.getParent();
				int i = 0;
				// Counts only JButtons before the clicked one, so other components in the panel do
				// not shift the index.
				for (int k = 0; k < c.getComponentCount(); k ++) {
					Component c2 = c.getComponent(k);
					if (c2 instanceof JButton) {
						if (c2 == b) returnValue[0] = i;
						else i ++;
					}
				}
				dialog.setVisible(false);
			}
		};
		MessagePanel mp = new MessagePanel(icon,
			text,
			scrollingPanel,
			font,
			alwaysApplyKey,
			dontShowAgainKey,
			buttons,
			makeLastButtonDefault,
			buttonListener,
			equalizeButtons
		);
		dialog.getContentPane().add(mp);
		// The default button must be set on the root pane before packing and showing.
		mp.updateDefaultButton(dialog.getRootPane());
		dialog.pack();
		// If the owner is minimized, restore it.
		if (owner != null && owner.getState() == java.awt.Frame.ICONIFIED)
			owner.setState(java.awt.Frame.NORMAL);
		dialog.setLocationRelativeTo(owner);
		// Modal, so this blocks until a button hides the dialog or the user closes it.
		dialog.show();

		// return the user-specified value
		if (returnValue[0] != -1) {
			// check to see if the user has said that they don't want to be
			// bothered again.
			if (PreferenceManager.roaming != null && dontShowAgainKey != null &&
				mp.isDontShowAgainSelected())
				PreferenceManager.roaming.setInt(
					dontShowAgainKey, returnValue[0]
				);

			// check to see if the user has said that this choice should
			// always be applied.
			if (PreferenceManager.roaming != null && alwaysApplyKey != null &&
				mp.isAlwaysApplySelected())
				PreferenceManager.roaming.setInt(
					alwaysApplyKey, returnValue[0]
				);
		}

		// Choices are only remembered when a button was pressed. A closed dialog returns -1 and
		// stores nothing.
		return returnValue[0];
	}
}
