package com.t4l.about;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.util.Vector;

/**
 * Answers the About item of the Mac application menu (through <code>java.awt.Desktop</code>).
 * Every handler registered is told; each frame's handler decides whether it answers.
 *
 * @throws UnsupportedOperationException (from the constructor) where the system has no
 *             application menu.
 */
class Mac141AboutHandler {
	private static final Vector handlers = new Vector();
	private static boolean installed = false;

	Mac141AboutHandler(AboutDialogHandler handler) {
		synchronized (handlers) {
			// Desktop holds a single about handler. It is set once and passes every request to all
			// handlers in the list.
			if (!installed) {
				// If this throws, installed stays false and the handler is not added, so the next
				// instance checks again.
				if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT))
					throw new UnsupportedOperationException("There is no application menu.");
				Desktop.getDesktop().setAboutHandler(new AboutHandler() {
					public void handleAbout(AboutEvent e) {
						Object[] h;
						synchronized (handlers) {
							// Copied under the lock and called outside it, so a handler registered
							// during the loop cannot disturb it.
							h = handlers.toArray();
						}
						for (int i = 0; i < h.length; i++)
							((AboutDialogHandler) h[i]).aboutDialogRequested();
					}
				});
				installed = true;
			}
			handlers.add(handler);
		}
	}
}
