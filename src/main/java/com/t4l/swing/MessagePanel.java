/*
 * Builds the body of a message dialog in a GridBagLayout: an optional icon in column 0, then a
 * wrapped message, an optional scrolling text area, optional "always apply" and "don't show again"
 * check boxes, and a row of buttons. The constructor does all the layout by moving one shared
 * GridBagConstraints down the rows, so the order of the add calls sets the vertical order.
 * Afterwards callers read the check boxes through the two query methods and call
 * updateDefaultButton once a root pane exists.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** This is a class designed to be used as the contents of a MessageDialog.
 */
class MessagePanel extends JPanel {
	/**
	 * These component fields stay null when the matching constructor argument was null.
	 */
	IconPanel iconPanel;
	JTextArea messageTextArea;
	JTextArea scrollingTextArea;
	JCheckBox dontShowAgain;
	JCheckBox alwaysApply;
	SimpleTextBox messageTextBox;
	/**
	 * Holds one button per label, and never fewer than one, because null or empty labels become a
	 * single OK button.
	 */
	JButton buttons[];

	Icon icon;
	String text;
	Font font;
	String scrollingPanelText;
	boolean makeLastButtonDefault;
	
	/**
	 * alwaysApplyKey and dontShowAgainKey only decide whether each check box is created; their
	 * values are not used here.
	 */
	public MessagePanel(Icon icon, String text, String scrollingPanel, Font font, String alwaysApplyKey, String dontShowAgainKey, String [] buttons, boolean makeLastButtonDefault, ActionListener buttonListener, boolean equalizeButtons) {
		super(new GridBagLayout());
		//initialize to the correct font if they didn't set it to one...
		if (font == null) {
			font = new Font("Dialog", Font.PLAIN, 12);
			// apply the preferred dialog font size
			font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size", 12));
		}

		this.icon = icon;
		this.text = text;
		this.font = font;
		this.scrollingPanelText = scrollingPanel;
		this.makeLastButtonDefault = makeLastButtonDefault;

		GridBagConstraints c = new GridBagConstraints();
		// 12-pixel margins apply to the icon, text, scroll area and check boxes; they are zeroed
		// before the button row, whose buttons carry their own insets.
		c.insets = new Insets(12, 12, 12, 12);

		c.gridx = 0;
		c.gridy = 0;

		// With an icon present gridx moves to 1, so the text column starts to the right of the
		// icon.
		if (icon != null) {
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.NONE;
			this.iconPanel = new IconPanel(icon);
			add(iconPanel, c);
			c.gridx++;
		}

		{
			// REMAINDER makes the message and scroll area span every column after the icon.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;

			if (text != null) {
				Color color = Color.black;
				messageTextBox = new SimpleTextBox(font, text, color, true);
				messageTextBox.setAlignment(0);
				SimpleTextBoxComponent messageTextBoxComponent =
						new SimpleTextBoxComponent(messageTextBox, 350);
				add(messageTextBoxComponent, c);
				c.gridy++;
			}
		}

		// weighty 1 makes the scroll area the only row that grows when the dialog is resized; it
		// is reset to 0 below.
		if (scrollingPanelText != null) {
			scrollingTextArea = new JTextArea(scrollingPanelText);
			scrollingTextArea.setFont(font);
			scrollingTextArea.setLineWrap(true);
			scrollingTextArea.setWrapStyleWord(true);
			JScrollPane theScrollingPanel = new JScrollPane(scrollingTextArea);
			c.weighty = 1.0;
			add(theScrollingPanel, c);
		}

		// gridy advances even when no scroll area was added; a row index with no component takes
		// no space in GridBagLayout.
		c.gridy++;

		c.weightx = 1;
		c.weighty = 0;
		// Going back to gridx 0 with REMAINDER lets the check boxes and the button row span the
		// icon column too.
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		if (alwaysApplyKey != null) {
			alwaysApply = new JCheckBox(com.t4l.swing.resources.Messages.getString("MessageDialog.AlwaysApplyLabel"));
			add(alwaysApply, c);
			c.gridy++;
		}

		if (dontShowAgainKey != null) {
			dontShowAgain = new JCheckBox(com.t4l.swing.resources.Messages.getString("MessageDialog.DontShowAgainLabel"));
			add(dontShowAgain, c);
			c.gridy++;
		}

		c.insets = new Insets(0, 0, 0, 0);
		JPanel buttonRow = new JPanel(new GridBagLayout());
		add(buttonRow, c);

		// This default guarantees at least one button, which the last-button lookups in the
		// constructor and updateDefaultButton rely on.
		if ( (buttons == null) || (buttons.length == 0)) {
			buttons = new String[] {Messages.getString("MessageDialog.OK")};
		}
		{
			// c is reused for the button row's own grid, so the coordinates restart at 0.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 1;
			c.weightx = 1;
			c.insets = new Insets( 0, 0, 0, 0 );
			// The empty filler takes all spare width (weightx 1) while the buttons take none, so
			// labels "No","Yes" sit at the right edge in that order.
			buttonRow.add(new JPanel(), c);
			c.gridx++;
			c.gridwidth = 1;
			c.weightx = 0;
			c.insets = new Insets( 10, 10, 10, 10 );
			this.buttons = new JButton[buttons.length];
			for (int i = 0; i < buttons.length; i++) {
				this.buttons[i] = new JButton(buttons[i]);
				this.buttons[i].addActionListener(buttonListener);
				buttonRow.add(this.buttons[i], c);
				c.gridx++;
			}
		}

		if (makeLastButtonDefault) {
			// This only marks the button as able to be default; the root pane default is set later
			// in updateDefaultButton.
			this.buttons[this.buttons.length - 1].setDefaultCapable(true);
		}

		if (equalizeButtons) {
			MiscAWT.equalizeButtons(this.buttons);
		}
	}

	/**
	 * Whether the "don't show again" check box is selected.
	 */
	public boolean isDontShowAgainSelected() {
		// Returns false when the check box was never created.
		if (dontShowAgain == null) {
			return false;
		}
		return dontShowAgain.isSelected();
	}

	/**
	 * Whether the "always apply" check box is selected.
	 */
	public boolean isAlwaysApplySelected() {
		if (alwaysApply == null) {
			return false;
		}
		return alwaysApply.isSelected();
	}

	/***
	 * Makes the last button the default button of the root pane and gives it focus.
	 */
	public void updateDefaultButton(JRootPane rootPane) {
		if (makeLastButtonDefault) {
			// rootPane must be non-null whenever makeLastButtonDefault is true.
			rootPane.setDefaultButton(buttons[buttons.length - 1]);
			buttons[buttons.length - 1].requestFocus();
		}
	}
}
