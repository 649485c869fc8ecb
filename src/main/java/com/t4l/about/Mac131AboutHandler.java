package com.t4l.about;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;

import java.util.Vector;

/**
 * Answers the About item of the Mac application menu through the older MRJ toolkit.
 *
 * @throws UnsupportedOperationException (from the constructor) off the Mac.
 */
class Mac131AboutHandler {
	private static final Vector handlers = new Vector();
	private static boolean installed = false;

	Mac131AboutHandler(AboutDialogHandler handler) {
		synchronized (handlers) {
			// One MRJ handler serves every frame. Later instances only join the list.
			if (!installed) {
				// If this throws, installed stays false and nothing is added, so the next instance
				// checks again.
				if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac") || !MRJApplicationUtils.isMRJToolkitAvailable())
					throw new UnsupportedOperationException("The MRJ toolkit is not available.");
				MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler() {
					public void handleAbout() {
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
