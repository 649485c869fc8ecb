package com.t4l.doc;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;
import java.util.List;

/**
 * Passes the files the Mac Finder asks to open to a DocumentOpener (through
 * <code>java.awt.Desktop</code>).
 *
 * @throws UnsupportedOperationException (from the constructor) where the system sends no open
 *             events.
 */
public class Mac141DocumentHandler {
	/**
	 * If true, an open event that names no file is passed on as <code>openDocument(null)</code>.
	 */
	public static boolean ALLOW_LAUNCH_WITH_NULL = false;

	Mac141DocumentHandler(final DocumentOpener opener) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
			throw new UnsupportedOperationException("The system sends no open events.");
		Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
			public void openFiles(OpenFilesEvent e) {
				List files = e.getFiles();
				// A missing or empty file list is passed on as null only when
				// ALLOW_LAUNCH_WITH_NULL is set; otherwise it opens nothing.
				if ((files == null || files.isEmpty()) && ALLOW_LAUNCH_WITH_NULL)
					opener.openDocument(null);
				if (files == null)
					return;
				// Each file is passed on by itself, in the order of the event.
				for (int i = 0; i < files.size(); i++)
					opener.openDocument((File) files.get(i));
			}
		});
	}
}
