/*
 * Publishes a site by FTP to a LocalFtpServer while a daemon driver thread fills in the FTP dialog
 * as a user would. start registers the server as a named account and stores its name under
 * ftp.site.last. The driver reaches the dialog's private fields by reflection, types only the
 * password and clicks through. Each test then checks what landed in the server's home folder.
 */
package com.t4l.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.io.ftp.FTP;
import com.t4l.io.ftp.FTPAccount;
import com.t4l.io.ftp.FTPFileDialog;
import com.t4l.io.ftp.LocalFtpServer;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Publishing by FTP to a local server, through the FTP dialog as a user fills it in: the account
 * of the server is a favourite, kept by the site manager's preferences.
 */
public class FtpPublishTest {
	LocalFtpServer server;
	FTPAccount account;

	@Before
	public void start() throws Exception {
		server = new LocalFtpServer();
		account = new FTPAccount("Local Test Site");
		account.setHost("127.0.0.1");
		account.setPort(server.port);
		account.setUser(LocalFtpServer.USER);
		account.setConnectMode(FTP.PASV);
		account.setTimeout(10000);
		PreferenceManager.shared.setString("ftp.site.last", account.getName());
	}

	@After
	public void stop() {
		server.stop();
		// Deleting the account by name keeps it from lingering into later tests.
		FTPAccount.delete(account.getName());
	}

	static Object field(Object o, String name) throws Exception {
		// The field is looked up on FTPFileDialog itself, so only fields declared there are
		// reachable.
		Field f = FTPFileDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static FTPFileDialog waitForDialog() throws Exception {
		// Polls for up to 15 seconds, 300 tries of 50 ms, for a showing dialog.
		for (int tries = 0; tries < 300; tries++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof FTPFileDialog && w[i].isShowing())
					return (FTPFileDialog) w[i];
			Thread.sleep(50);
		}
		throw new AssertionError("no FTP dialog");
	}

	static void click(final Object button) throws Exception {
		// invokeAndWait runs the click on the event thread and returns only after it is done, so
		// the next step sees its effect.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) button).doClick();
			}
		});
	}

	static void type(final Object field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextComponent) field).setText(text);
			}
		});
	}

	/** Text of all the text components and labels in a window. */
	static String text(Component c) {
		StringBuffer sb = new StringBuffer();
		if (c instanceof JTextComponent)
			sb.append(((JTextComponent) c).getText()).append('\n');
		if (c instanceof javax.swing.JLabel)
			sb.append(((javax.swing.JLabel) c).getText()).append('\n');
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++)
				sb.append(text(k[i]));
		}
		return sb.toString();
	}

	/**
	 * Fills in the dialog with the password, logs in and, if that works, publishes into the
	 * folder the server opens with; a refused login is cancelled once its error shows.
	 * @param error receives the text of the error shown, if any
	 */
	static Thread drive(final String password, final StringBuffer error) {
		Thread t = new Thread() {
			public void run() {
				try {
					FTPFileDialog d = waitForDialog();
					type(field(d, "passField"), password);
					click(field(d, "loginButton"));
					for (int tries = 0; tries < 300; tries++) {
						FTP ftp = (FTP) field(d, "ftp");
						Thread login = (Thread) field(d, "actionThread");
						// Success needs both a live connection and a finished login thread, and
						// only then is save clicked.
						if (ftp != null && ftp.isConnected() && !login.isAlive()) {
							click(field(d, "saveButton"));
							return;
						}
						Window[] w = Window.getWindows();
						for (int i = 0; i < w.length; i++) {
							// Any other showing dialog is taken as the login error: its text is
							// kept and it is hidden, and cancel is clicked only after the login
							// thread ends.
							if (w[i] != d && w[i].isShowing() && w[i] instanceof java.awt.Dialog) {
								error.append(text(w[i]));
								final Window shown = w[i];
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										shown.setVisible(false);
									}
								});
								while (login.isAlive())
									Thread.sleep(50);
								click(field(d, "cancelLoginButton"));
								return;
							}
						}
						Thread.sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon, the thread cannot keep the JVM alive if the dialog never shows.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void publishByFtpLandsTheSameFiles() throws Exception {
		// The driver starts before the writer, so it is already polling when the writer's dialog
		// appears.
		drive(LocalFtpServer.PASSWORD, new StringBuffer());
		FTPHTMLWriter writer = new FTPHTMLWriter(null);
		assertTrue(writer.isWriting());
		writer.write(PublishTest.makeSite(), null);
		Map uploaded = PublishTest.readTree(server.home, "", new HashMap());
		PublishTest.checkSite(uploaded);

		File dir = java.nio.file.Files.createTempDirectory("site").toFile();
		new FileHTMLWriter(null, dir).write(PublishTest.makeSite(), null);
		Map local = PublishTest.readTree(dir, "", new HashMap());
		// An upload and a folder publish of the same site must produce the same file names.
		assertEquals(local.keySet(), uploaded.keySet());
	}

	@Test
	public void refusedLoginReportsAndWritesNothing() throws Exception {
		StringBuffer error = new StringBuffer();
		Thread driver = drive("wrong password", error);
		FTPHTMLWriter writer = new FTPHTMLWriter(null);
		driver.join(20000);
		assertFalse(writer.isWriting());
		writer.write(PublishTest.makeSite(), null);
		// 530 is the FTP reply code for a login that was not accepted.
		assertTrue(error.toString(), error.indexOf("530") >= 0);
		assertEquals(0, server.home.list().length);
	}
}
