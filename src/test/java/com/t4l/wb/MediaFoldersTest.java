/*
 * Checks that the media folders shipped with the program are in place and reachable: the
 * missing-files check reports none, the first file of each library folder loads as an image, and
 * the Themes folder holds index.properties. A main window is then opened on the event thread with
 * its last tab selected, and the test polls the library panel's list until every library folder
 * appears there. Preferences are pointed at a new temporary directory, so the run starts from
 * empty settings.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The media folders that ship with the program: the startup check and the library find them. */
public class MediaFoldersTest {
	/**
	 * The library folders; both the missing-files check and the per-folder checks use this list.
	 */
	static final String[] LIBRARY = { "Photos", "Clip Art", "Buttons", "Animations" };

	@Test(timeout = 120000)
	public void theMediaFoldersAreFoundAndListedInTheLibrary() throws Exception {
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("media").toFile().getAbsolutePath());
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);

		// An empty result from the check means no listed folder is missing.
		assertEquals(0, MiscIO.showMissingFilesDialog(null, "WebBlender", LIBRARY).length);
		for (int i = 0; i < LIBRARY.length; i++) {
			// listFiles returns null when the path is not a readable directory, and reading its
			// length would then throw.
			File[] files = MiscIO.getMediaDirectory(LIBRARY[i]).listFiles();
			// Only the first file of each folder is checked for being a readable image.
			assertTrue(LIBRARY[i], files.length > 0 && ImageUtilities.getBufferedImage(files[0]) != null);
		}
		assertTrue(new File(MiscIO.getMediaDirectory("Themes"), "index.properties").isFile());

		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		// The window is built, shown and switched to its last tab on the event thread; the test
		// thread waits until that is done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new WebBlenderFrame(null);
				frame[0].setVisible(true);
				JTabbedPane tabs = (JTabbedPane) find(frame[0], JTabbedPane.class);
				tabs.setSelectedIndex(tabs.getTabCount() - 1);
			}
		});
		LibraryPanel library = (LibraryPanel) find(frame[0], LibraryPanel.class);
		assertNotNull(library);
		JList list = (JList) find(library, JList.class);
		Vector shown = new Vector();
		// Polls every 200 ms with no count limit; only the 120 s test timeout stops this loop if a
		// folder never shows up.
		while (shown.size() < LIBRARY.length) {
			Thread.sleep(200);
			shown.clear();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Each list entry is expected to be a FileLabel; entries with no file are skipped
				// by the null check below.
				File f = ((FileLabel) list.getModel().getElementAt(i)).getFile();
				for (int j = 0; j < LIBRARY.length; j++)
					if (f != null && f.equals(MiscIO.getMediaDirectory(LIBRARY[j])))
						shown.add(f);
			}
		}
	}

	/**
	 * Depth-first search in component order that returns the first component of the type,
	 * descending into nested containers, or null if none matches.
	 */
	static Component find(Container c, Class type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				return x;
			if (x instanceof Container) {
				Component r = find((Container) x, type);
				if (r != null)
					return r;
			}
		}
		return null;
	}
}
