package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.window.WindowManager;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Quits the program: each open frame is asked to close (so the user may save or cancel),
 * and the program ends when none is left open.
 */
public class ExitManager {
	private static boolean macHandlerInstalled = false;

	/**
	 * Sets up quitting. On the Mac the "Quit" item of the application menu quits, and null
	 * is returned; elsewhere an "Exit" action is returned for the File menu.
	 */
	public static Action addExitHandler() {
		if (OSTricks.usingMac) {
			synchronized (ExitManager.class) {
				// The handler is set only once. Later calls return null, as the application menu
				// already quits.
				if (!macHandlerInstalled) {
					macHandlerInstalled = true;
					try {
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
							// cancelQuit keeps the program running when a frame was not closed,
							// for example when the user cancels.
							Desktop.getDesktop().setQuitHandler((e, response) -> {
								if (exit())
									response.performQuit();
								else
									response.cancelQuit();
							});
							return null;
						}
					} catch (RuntimeException e) {
						// If the handler cannot be set, the method falls through and returns the
						// Exit action.
						System.err.println("ExitManager: the application menu cannot quit: " + e);
					}
				} else {
					return null;
				}
			}
		}
		return new AbstractAction("Exit") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (exit())
					System.exit(0);
			}
		};
	}

	/**
	 * Asks every open frame to close.
	 *
	 * @return whether all of them closed
	 */
	public static boolean exit() {
		// An array, so that the runnable can write the result.
		final boolean[] closed = { true };
		Runnable r = new Runnable() {
			public void run() {
				Frame[] frames = Frame.getFrames();
				for (int a = 0; a < frames.length; a++) {
					// Hidden or disposed frames are not asked.
					if (!frames[a].isDisplayable() || !frames[a].isVisible())
						continue;
					WindowManager.tryToClose(frames[a], true);
					// A frame still showing after being asked was not closed. The remaining frames
					// are not asked.
					if (frames[a].isDisplayable() && frames[a].isVisible()) {
						closed[0] = false;
						return;
					}
				}
			}
		};
		// Runs directly on the event dispatch thread, since invokeAndWait cannot be called from
		// that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
				// If the run fails or is interrupted, that counts as not all closed.
				return false;
			}
		}
		return closed[0];
	}
}
