/*
 * Tests listing and search in the library panel over a temporary folder. A panel subclass turns
 * off the online and photo sources, and preferences turn off the standard folders, so only the
 * test folder's files appear. Each listing goes through show, which runs populate on the event
 * thread with continuePopulation set and returns the label texts in the panel's model. The folder
 * mixes pictures, a document, a hidden file, an icon file, a text file and a subfolder, so the
 * tests check what is left out, how names are shown and how they are ordered.
 */
package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library panel as the program builds it, over a folder of the disk. */
public class LibraryPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once before all tests, so that no panel lists any standard source.
	 */
	@BeforeClass
	public static void onlyTheTestFolder() {
		// no standard media folders, photo albums or online library
		String[] keys = { LibraryPanel.KEY_MYDOCUMENTS, LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_ANIMATIONS,
				LibraryPanel.KEY_BUTTONS, LibraryPanel.KEY_CLIPART, LibraryPanel.KEY_PHOTOS, LibraryPanel.KEY_IPHOTO };
		for (int i = 0; i < keys.length; i++)
			PreferenceManager.roaming.setBoolean(keys[i], false);
	}

	/**
	 * Overrides keep the panel from offering the online picture library and the photo album
	 * source.
	 */
	static class Panel extends LibraryPanel {
		Panel(ApplicationFrame frame) {
			super(frame);
		}

		protected boolean allowPics4Learning() {
			return false;
		}

		protected boolean allowIPhoto() {
			return false;
		}
	}

	/**
	 * The frame and panel are built on the event thread, and the one-element array carries the
	 * panel out of the Runnable.
	 */
	static LibraryPanel newPanel() throws Exception {
		final LibraryPanel[] p = new LibraryPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Stub frame with no editing panel and a loadDocument that does nothing, since the
				// tests only list and search.
				ApplicationFrame frame = new ApplicationFrame("library") {
					public String getApplicationName() {
						return "library";
					}

					public EditingPanel getEditingPanel() {
						return null;
					}

					public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {
					}
				};
				p[0] = new Panel(frame);
			}
		});
		return p[0];
	}

	/** Runs a listing (or search) the way populateList does, on the event thread. */
	static List show(final LibraryPanel panel, final Object what) throws Exception {
		final Vector names = new Vector();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The flag is raised for the call and lowered afterwards; the model is read in the
				// same event-thread task, so it holds only this listing.
				panel.continuePopulation = true;
				panel.populate(what);
				panel.continuePopulation = false;
				for (int i = 0; i < panel.model.getSize(); i++)
					names.add(((JLabel) panel.model.getElementAt(i)).getText());
			}
		});
		return names;
	}

	static void touch(File f) throws IOException {
		// Parent folders are created first, so nested paths such as Zoo/pic12.gif work; the file
		// itself is left empty.
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
	}

	File folder() throws IOException {
		File dir = tmp.newFolder("Clip Art");
		// The listing test expects the pictures, readme.txt and the Zoo folder, and expects
		// notes.doc, .hidden.png and index_icon.png to be left out.
		String[] files = { "pic10.png", "pic2.png", "Pic1.jpg", "notes.doc", ".hidden.png", "index_icon.png",
				"readme.txt", "Zoo/pic12.gif", "Zoo/tiger.jpg" };
		for (int i = 0; i < files.length; i++)
			touch(new File(dir, files[i]));
		return dir;
	}

	@Test
	public void folderListsItsPicturesInNaturalOrder() throws Exception {
		LibraryPanel panel = newPanel();
		File dir = folder();
		// Names are shown without extensions, with numbers compared by value and case ignored, so
		// pic2 comes before pic10.
		assertEquals(Arrays.asList(new String[] { "Pic1", "pic2", "pic10", "readme", "Zoo" }),
				show(panel, new FileLibraryObject(panel, dir)));
		assertEquals(Arrays.asList(new String[] { "pic12", "tiger" }),
				show(panel, new FileLibraryObject(panel, new File(dir, "Zoo"))));
	}

	@Test
	public void searchFindsTheNamesHoldingTheTextInTheFolderAndBelow() throws Exception {
		LibraryPanel panel = newPanel();
		File dir = folder();
		// Listing the folder first sets currentDirectory, the root the search starts from.
		show(panel, new FileLibraryObject(panel, dir));
		// PIC1 matches Pic1, pic10 and pic12 with case ignored, pic12 coming from the Zoo
		// subfolder; pic2 and tiger do not contain it.
		assertEquals(Arrays.asList(new String[] { "Pic1", "pic10", "pic12" }),
				show(panel, panel.new LibraryQuery("PIC1", panel.currentDirectory)));
		// A text that no name contains gives an empty list.
		assertEquals(Arrays.asList(new String[0]), show(panel, panel.new LibraryQuery("lion", panel.currentDirectory)));
	}

	@Test
	public void searchFromTheHomeViewCoversTheWholeFolder() throws Exception {
		LibraryPanel panel = newPanel();
		// The folder is added as a special folder, and listing null shows the home view.
		panel.specialFolders.add(folder());
		show(panel, null);
		// From the home view the search still reaches the special folder's files and those in its
		// subfolder.
		assertEquals(Arrays.asList(new String[] { "Pic1", "pic10", "pic12" }),
				show(panel, panel.new LibraryQuery("PIC1", panel.currentDirectory)));
	}
}
