/*
 * Checks how ClipboardManager.decodeTransferable turns clipboard contents into a result, trying
 * the flavour names it is given in the order that PASTE lists them.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.Test;

public class ClipboardManagerTest {
	/** The order the site window pastes in. */
	static final String[] PASTE = new String[] { "java object", "animation", "styled text", "image", "plain text",
			"files" };

	@Test
	public void copiedFilesPasteAsFilesNotAsTheirNames() {
		File f = new File("/tmp/picture.png");
		Object o = ClipboardManager.decodeTransferable(new FileTransferable(f, "image/png", false), PASTE);
		assertEquals(f, ((List) o).get(0));
	}

	@Test
	public void textPastesAsTextOrAsAURL() throws Exception {
		assertEquals("two words", ClipboardManager.decodeTransferable(new StringSelection("two words"), PASTE));
		// The surrounding space and newline are trimmed before the text is taken as a URL.
		assertEquals(new URL("http://127.0.0.1/a.png"), ClipboardManager.decodeTransferable(new StringSelection(
				" http://127.0.0.1/a.png\n"), PASTE));
		// When no allowed flavour fits plain text, nothing is returned.
		assertNull(ClipboardManager.decodeTransferable(new StringSelection("x"), new String[] { "files", "image" }));
	}

	@Test
	public void objectsOfThisProgramComeFirst() {
		Object obj = new Object();
		assertEquals(obj, ClipboardManager.decodeTransferable(new JavaClipboardToolkit().encodeTransferable(obj),
				PASTE));
	}
}
