/*
 * Runs the startup registration check on its own thread, with fresh home and preferences folders,
 * and answers its dialogs from the test thread as a user would. The check must first show trial
 * text mentioning 30 days, then refuse a code with INVALID_CODE and leave the first dialog open
 * for another try. After Continue, the check must end unregistered with no stored key and a
 * recorded trial start.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Registrar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The registration check that the program runs once its window is up. */
public class RegistrationAtStartTest {

	@Test(timeout = 120000)
	public void aFreshStartIsInItsTrialAndAWrongCodeIsRefused() throws Exception {
		// A new, empty home folder, so nothing from earlier runs is found.
		System.setProperty("user.home", Files.createTempDirectory("home").toFile().getAbsolutePath());
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("start").toFile().getAbsolutePath());
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);
		new WebBlender(new String[0], true);
		// checkRegistration stays running while its dialogs are open (the isAlive check below
		// relies on this), so it needs its own thread while this one answers.
		Thread check = new Thread() {
			public void run() {
				WebBlender.checkRegistration();
			}
		};
		check.start();

		JDialog dialog = waitForDialog("Register WebBlender", null);
		String text = ((JTextArea) find(dialog, JTextArea.class, null)).getText();
		assertTrue(text, text.indexOf("trial") != -1 && text.indexOf("30 days") != -1);
		Vector fields = new Vector();
		collect(dialog, JTextField.class, fields);
		assertEquals("name and code", 2, fields.size());
		((JTextField) fields.get(1)).setText("WB1F-0000-1111-2222");
		click((AbstractButton) find(dialog, AbstractButton.class, "Register"));

		// The refusal carries the same title, so the first dialog is excluded from the search.
		JDialog refusal = waitForDialog("Register WebBlender", dialog);
		JOptionPane pane = (JOptionPane) find(refusal, JOptionPane.class, null);
		assertEquals(Registrar.INVALID_CODE, pane.getMessage());
		click((AbstractButton) find(refusal, AbstractButton.class, "OK"));
		// Gives the OK click time to run on the event thread before the dialog's state is checked.
		Thread.sleep(300);
		assertTrue("the code can be typed again", dialog.isShowing());
		assertTrue(check.isAlive());

		click((AbstractButton) find(dialog, AbstractButton.class, "Continue"));
		// the media-folder check that follows finds every folder, so nothing more is asked
		check.join(30000);
		assertFalse(check.isAlive());
		assertTrue(WebBlender.REGISTRATION_CHECKED);
		assertFalse(WebBlenderRegistrar.global.isRegistered());
		// A refused code must leave no registration key in the non-roaming preferences.
		assertNull(PreferenceManager.nonroaming.getString("WebBlender.registrationKey", null));
		// The trial start is recorded in the hidden preferences.
		assertNotNull("the trial has started", PreferenceManager.hidden.getString("WebBlender.v1.firstRun", null));
	}

	/**
	 * Polls every 100 ms without limit and returns the first showing dialog with the title other
	 * than not; only the test timeout ends a wait for a dialog that never appears.
	 */
	static JDialog waitForDialog(String title, JDialog not) throws InterruptedException {
		while (true) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w != not && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			Thread.sleep(100);
		}
	}

	/**
	 * invokeLater, because a click that opens a modal dialog does not return until that dialog
	 * closes, and waiting for it would block the test thread.
	 */
	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Depth-first collection of every component of the type, nested matches included, in component
	 * order.
	 */
	static void collect(Container c, Class type, Vector into) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				into.add(x);
			if (x instanceof Container)
				collect((Container) x, type, into);
		}
	}

	/**
	 * When text is given, each match is cast to AbstractButton, so text can be used only with
	 * button types.
	 */
	static Component find(Container c, Class type, String text) {
		Vector v = new Vector();
		collect(c, type, v);
		for (int i = 0; i < v.size(); i++)
			if (text == null || text.equals(((AbstractButton) v.get(i)).getText()))
				return (Component) v.get(i);
		return null;
	}
}
