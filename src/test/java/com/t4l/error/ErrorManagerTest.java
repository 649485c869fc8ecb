/*
 * Checks that the save-and-quit warning on the error dialog is not carried over into a later error
 * that does not ask for it. warningOfTheShownDialog polls the open windows on the Swing thread
 * until a showing dialog holds ErrorManager's error panel. It then reads the warning label and
 * presses OK, so each dialog is read and closed before the next error is shown.
 */
package com.t4l.error;

import static org.junit.Assert.assertEquals;

import com.t4l.wb.FrameFixture;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ErrorManagerTest {
	/** Waits for the error dialog, reads its warning and closes it with OK. */
	static String warningOfTheShownDialog() throws Exception {
		// Up to 100 polls, 50 ms apart, which is about five seconds, since the dialog appears
		// asynchronously.
		for (int tries = 0; tries < 100; tries++) {
			// A one-element array lets the anonymous Runnable hand its result back to this thread.
			final String[] warning = new String[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length && warning[0] == null; i++) {
						// Only a visible dialog that contains the error panel counts, so other
						// windows left open by earlier tests are skipped.
						if (w[i] instanceof JDialog && w[i].isShowing() && SwingUtilities.isDescendingFrom(ErrorManager.errorPanel, w[i])) {
							warning[0] = ErrorManager.warningLabel.getText();
							// Closing the dialog with OK frees the panel for the next error.
							FrameFixture.button(w[i], "OK").doClick();
						}
					}
				}
			});
			if (warning[0] != null)
				return warning[0];
			Thread.sleep(50);
		}
		throw new AssertionError("No error dialog shown");
	}

	@Test
	public void aLaterNonFatalErrorShowsNoSaveAndExitWarning() throws Exception {
		// Shown with true, the dialog carries the save, quit and relaunch warning.
		ErrorManager.showErrorDialog("first", true);
		assertEquals("Please save your work, quit and launch the program again.", warningOfTheShownDialog());
		ErrorManager.showErrorDialog("second", false);
		// Shown with false afterwards, the warning label is empty.
		assertEquals("", warningOfTheShownDialog());
	}
}
