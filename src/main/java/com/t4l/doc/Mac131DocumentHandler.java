package com.t4l.doc;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;

import java.io.File;

/**
 * Passes the files the Mac Finder asks to open to a DocumentOpener through the older MRJ
 * toolkit.
 *
 * @throws UnsupportedOperationException (from the constructor) off the Mac.
 */
class Mac131DocumentHandler {
	Mac131DocumentHandler(final DocumentOpener opener) {
		// Both the system name and the toolkit are checked, so any other system fails here rather
		// than at registration.
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac") || !MRJApplicationUtils.isMRJToolkitAvailable())
			throw new UnsupportedOperationException("The MRJ toolkit is not available.");
		MRJApplicationUtils.registerOpenDocumentHandler(new MRJOpenDocumentHandler() {
			public void handleOpenFile(File file) {
				opener.openDocument(file);
			}
		});
	}
}
