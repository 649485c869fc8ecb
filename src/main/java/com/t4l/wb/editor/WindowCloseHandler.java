package com.t4l.wb.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {
	final OptimizeDialog dialog;

	WindowCloseHandler(OptimizeDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Closing the window runs the same cleanUp that Cancel does.
	 */
	public void windowClosing(WindowEvent e) {
		dialog.cleanUp();
	}
}
