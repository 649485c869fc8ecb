package com.t4l.doc.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that keeps its owner from taking input while it shows, as a modal dialog would,
 * without blocking the thread that shows it.
 */
public class FakeModalDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public FakeModalDialog(Frame owner, String title) {
		// Non-modal, so setVisible returns at once; disabling the owner stands in for modality.
		super(owner, title, false);
	}

	public void setVisible(boolean b) {
		Frame owner = (Frame) getOwner();
		if (owner != null && owner.isDisplayable())
			owner.setEnabled(!b);
		super.setVisible(b);
		if (b)
			toFront();
	}

	public void dispose() {
		Frame owner = (Frame) getOwner();
		// Re-enabled here too, so the owner is not left disabled when the dialog is disposed while
		// showing.
		if (owner != null)
			owner.setEnabled(true);
		super.dispose();
	}
}
