package com.t4l.about;

import com.t4l.window.WindowManager;

import javax.swing.JFrame;

/**
 * Passes about requests to a handler on behalf of one frame. With several frames each has one;
 * with <code>onlyIfForemost</code> only the handler of the foremost frame answers, and a frame
 * that has been closed never does.
 */
class FrameAboutHandler implements AboutDialogHandler {
	private final JFrame frame;
	private final AboutDialogHandler handler;
	private final boolean onlyIfForemost;

	FrameAboutHandler(JFrame frame, AboutDialogHandler handler, boolean onlyIfForemost) {
		this.frame = frame;
		this.handler = handler;
		this.onlyIfForemost = onlyIfForemost;
	}

	public void aboutDialogRequested() {
		// A disposed frame's handler stays registered, so this check keeps that frame silent.
		if (!frame.isDisplayable())
			return;
		if (onlyIfForemost) {
			java.awt.Frame foremost = WindowManager.getForemost();
			// When no foremost frame is known, every displayable frame answers.
			if (foremost != null && foremost != frame)
				return;
		}
		handler.aboutDialogRequested();
	}
}
