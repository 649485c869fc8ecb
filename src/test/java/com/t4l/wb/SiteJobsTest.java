/*
 * Drives the main window end to end through its menus, as a user would. Each test opens a fresh
 * window before it runs and closes it afterwards. Inside the test, menu actions are chosen through
 * SiteDriver and their file dialogs are answered. waitFor then polls until pages, files or flags
 * reach the expected state, and settle is called between steps before state is read. Pictures are
 * made on the fly as solid-colour PNG files in a temporary folder. Other sites are written
 * straight to zip documents, so that opening them and adding their pages can be checked. A
 * two-minute timeout on every test turns a dialog left waiting into a failure instead of a hang.
 */
package com.t4l.wb;

import static com.t4l.wb.SiteDriver.answerFileDialog;
import static com.t4l.wb.SiteDriver.choose;
import static com.t4l.wb.SiteDriver.press;
import static com.t4l.wb.SiteDriver.settle;
import static com.t4l.wb.SiteDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ImageButton;
import com.t4l.swing.ProgressDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The site and page jobs of the main window, driven through its menus as a user would. */
public class SiteJobsTest {
	/**
	 * Each test gets its own temporary folder for pictures, sites and exports, removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The window under test, opened anew for each test.
	 */
	WebBlenderFrame f;

	@Before
	public void openWindow() throws Exception {
		f = SiteDriver.open();
	}

	@After
	public void closeWindow() throws Exception {
		SiteDriver.close(f);
	}

	File picture(String name, Color c) throws Exception {
		// The image is 120 by 90 and one solid colour, so the pixel at (60,45) that the tests read
		// is its centre.
		BufferedImage bi = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 120, 90);
		g.dispose();
		File file = new File(tmp.getRoot(), name);
		// Parent folders are made first so that names such as folder/apple.png can be written.
		file.getParentFile().mkdirs();
		ImageIO.write(bi, "png", file);
		return file;
	}

	Callable<Boolean> pages(final WebBlenderFrame w, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Polled by waitFor; turns true once the window's page count equals n.
				return Boolean.valueOf(w.getGroup().getCanvasCount() == n);
			}
		};
	}

	Callable<Boolean> exists(final File file) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A file that does not exist has length 0, so this turns true only once some bytes
				// have been written.
				return Boolean.valueOf(file.length() > 0);
			}
		};
	}

	/** The colour in the middle of the picture on the page. */
	static int colour(VisualCanvas c) {
		// Only the page's first child is painted, so the sampled centre pixel can be compared with
		// the source picture's own colour.
		BufferedImage bi = MiscAWT.paint(new Object[] { c.getChildAt(0) }, null, false, false, true);
		return bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2);
	}

	VisualCanvas page(int i) {
		return f.getGroup().getCanvas(i);
	}

	@Test(timeout = 120000)
	public void newMakesAWindowWithOneBlankPage() throws Exception {
		// The frame count is taken before the menu choice, and the new window is taken to be the
		// last frame once the count grows by one.
		final int before = WindowManager.getFrames().length;
		choose(f, f.actions.newProject);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(WindowManager.getFrames().length == before + 1);
			}
		});
		Frame[] all = WindowManager.getFrames();
		WebBlenderFrame site = (WebBlenderFrame) all[all.length - 1];
		try {
			assertEquals(1, site.getGroup().getCanvasCount());
			VisualCanvas c = site.getGroup().getCanvas(0);
			// A new site starts as one empty 800 by 600 page that is not dirty and not yet tied to
			// a file.
			assertEquals(800, c.getWidth());
			assertEquals(600, c.getHeight());
			assertEquals(0, c.getRealChildCount());
			assertFalse("an empty new site asks for no save", site.getDocumentEditor().isDirty());
			assertNull(((FileDocumentEditor) site.getDocumentEditor()).getSavedFile());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the extra window open.
			SiteDriver.close(site);
		}
	}

	@Test(timeout = 120000)
	public void pagesAreAddedBlankAndFromFilesFoldersAndOtherSites() throws Exception {
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));

		// Adding a page from a file opens a file dialog, answered here with a freshly made orange
		// picture.
		choose(f, f.actions.addPageFile);
		answerFileDialog(picture("sunset.png", Color.orange));
		waitFor(pages(f, 3));

		picture("folder/apple.png", Color.red);
		picture("folder/boat.png", Color.blue);
		// Adding from a folder is expected to add one page per picture in it, two here, which
		// brings the count to five.
		choose(f, f.actions.addPageFolder);
		File folder = new File(tmp.getRoot(), "folder");
		answerFileDialog(folder);
		waitFor(pages(f, 5));
		settle(f);
		// the folder's pages follow the picture page, in the folder's order
		File[] listed = folder.listFiles();
		// Index i in listFiles is matched against page 3 + i, after the first page, the blank page
		// and the file's page.
		for (int i = 0; i < 2; i++)
			assertEquals(ImageIO.read(listed[i]).getRGB(60, 45), colour(page(3 + i)));

		// A second site with one 640 by 480 page named "Other home" is written straight to a zip;
		// adding its pages should bring that name into this site.
		VisualCanvasGroup other = new VisualCanvasGroup(false);
		VisualCanvas home = new VisualCanvas(Color.white, 640, 480, true);
		home.setName("Other home");
		other.insert(home, 0);
		File site = tmp.newFile("other.wbs");
		new XMLZipWriter(site, new XMLDocumentWrapper(other, site.getName(), site.getPath(), "WebBlender 1.2")).run();
		choose(f, f.actions.addPageProjectFile);
		answerFileDialog(site);
		waitFor(pages(f, 6));
		settle(f);

		// Counts the pages whose only child is an image: one from the file and two from the
		// folder, while the blank and imported pages have none.
		int pictures = 0;
		boolean otherHome = false;
		for (int i = 0; i < 6; i++) {
			if (page(i).getRealChildCount() == 1 && page(i).getChildAt(0) instanceof VisualImage)
				pictures++;
			otherHome |= "Other home".equals(page(i).getName());
		}
		assertEquals("one picture page for the file, two for the folder", 3, pictures);
		assertTrue(otherHome);
		// The additions leave the site with unsaved changes.
		assertTrue(f.getDocumentEditor().isDirty());
	}

	@Test(timeout = 120000)
	public void pagesAreRenamedReorderedDeletedAndStepped() throws Exception {
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 3));
		settle(f);
		// The page objects are kept so that identity can be checked after the reorder and the
		// deletion.
		final VisualCanvas first = page(0), second = page(1), third = page(2);

		// the strip: a name typed under a page, a page dragged to the front
		f.strip.list.setName("Home", 0);
		settle(f);
		assertEquals("Home", first.getName());
		// Dropping the third page at index 0 moves it to the front, giving third, first, second.
		f.strip.list.drop(new Object[] { third }, 0);
		settle(f);
		assertEquals(Arrays.asList(third, first, second), Arrays.asList(f.getGroup().getCanvases()));

		// Page menu: next and previous
		f.getPreview().setCanvas(third);
		// With the third page, now first in order, shown, Next is expected to show the page after
		// it, and Previous to come back.
		choose(f, f.actions.nextPage);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.getPreview().getCanvas() == first);
			}
		});
		choose(f, f.actions.prevPage);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.getPreview().getCanvas() == third);
			}
		});

		// Edit>Delete of the page shown: another page of the site is shown in its place
		f.getSelectionModel().setSelection(new Object[] { third });
		settle(f);
		// Delete acts on the selection, here the shown page; afterwards the deleted page has no
		// parent and the preview shows a page that is still in the group.
		choose(f, f.actions.delete);
		waitFor(pages(f, 2));
		settle(f);
		assertNull(third.getParent());
		assertSame(f.getGroup(), f.getPreview().getCanvas().getParent());
	}

	@Test(timeout = 120000)
	public void aReorderOfTwoAlikePagesIsUndone() throws Exception {
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 3));
		// Giving two pages the same name makes them equal, as the next check shows; the assertSame
		// checks after undo then prove that the pages come back by identity, not only by equality.
		f.strip.list.setName("Same", 1);
		f.strip.list.setName("Same", 2);
		settle(f);
		final VisualCanvas other = page(0), same = page(1), alike = page(2);
		assertEquals(same, alike);
		// Moving the second of the alike pages to the front pushes the unnamed page to index 1.
		f.strip.list.drop(new Object[] { alike }, 0);
		settle(f);
		assertEquals("Same", page(0).getName());
		assertSame(other, page(1));
		choose(f, f.actions.undo);
		settle(f);
		assertSame(other, page(0));
		assertSame(same, page(1));
		assertSame(alike, page(2));
	}

	@Test(timeout = 120000)
	public void undoAndRedoFollowTheEditMenu() throws Exception {
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		settle(f);
		assertTrue("Undo is offered once there is something to undo",
				SiteDriver.find(f.getJMenuBar(), f.actions.undo).isEnabled());
		// Undo removes the added page and enables Redo, which adds it back.
		choose(f, f.actions.undo);
		waitFor(pages(f, 1));
		settle(f);
		assertTrue(SiteDriver.find(f.getJMenuBar(), f.actions.redo).isEnabled());
		choose(f, f.actions.redo);
		waitFor(pages(f, 2));
	}

	@Test(timeout = 120000)
	public void aSavedSiteClosesAndOpensAgainEqual() throws Exception {
		choose(f, f.actions.addPageFile);
		answerFileDialog(picture("sunset.png", Color.orange));
		waitFor(pages(f, 2));
		f.strip.list.setName("Home", 0);
		settle(f);

		// Waits until the file has bytes and the editor is no longer dirty before the window is
		// closed.
		final File site = new File(tmp.getRoot(), "trip.wbs");
		choose(f, f.actions.saveProject);
		answerFileDialog(site);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(site.length() > 0 && !f.getDocumentEditor().isDirty());
			}
		});
		// The pages are taken before closing so that the reopened site can be compared field by
		// field.
		VisualCanvas[] saved = f.getGroup().getCanvases();
		choose(f, f.actions.closeProject);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!f.isDisplayable());
			}
		});

		// A new window opens the saved file, and its editor is expected to remember that file.
		final WebBlenderFrame again = SiteDriver.open();
		try {
			choose(again, again.actions.openProject);
			answerFileDialog(site);
			waitFor(pages(again, 2));
			settle(again);
			assertEquals(site, ((FileDocumentEditor) again.getDocumentEditor()).getSavedFile());
			for (int i = 0; i < 2; i++) {
				VisualCanvas a = saved[i], b = again.getGroup().getCanvas(i);
				assertEquals(a.getName(), b.getName());
				assertEquals(a.getWidth(), b.getWidth());
				assertEquals(a.getHeight(), b.getHeight());
				assertEquals(a.getRealChildCount(), b.getRealChildCount());
			}
			// The picture's bounds and its centre colour must also survive the round trip.
			VisualMember m = (VisualMember) again.getGroup().getCanvas(1).getChildAt(0);
			assertEquals(((VisualMember) saved[1].getChildAt(0)).getBounds(), m.getBounds());
			BufferedImage shown = ImageIO.read(new File(tmp.getRoot(), "sunset.png"));
			assertEquals(shown.getRGB(60, 45), colour(again.getGroup().getCanvas(1)));

			// saved again, the picture keeps its name
			again.strip.list.setName("Home again", 0);
			settle(again);
			// No file dialog is answered here: the second save goes to the remembered file, and
			// the zip still holds the picture under the entry sunset.png.
			choose(again, again.actions.saveProject);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(!again.getDocumentEditor().isDirty());
				}
			});
			ZipFile zip = new ZipFile(site);
			assertNotNull(zip.getEntry("sunset.png"));
			zip.close();
		} finally {
			SiteDriver.close(again);
		}
	}

	@Test(timeout = 120000)
	public void aTemplateIsSavedBesideTheSite() throws Exception {
		final File site = new File(tmp.getRoot(), "site.wbs");
		choose(f, f.actions.saveProjectAs);
		answerFileDialog(site);
		waitFor(exists(site));
		settle(f);

		File template = new File(tmp.getRoot(), "look.wbx");
		// Saving as a template writes a second file but must neither change the site's saved file
		// nor mark the site as a template.
		choose(f, f.actions.saveProjectAsTemplate);
		answerFileDialog(template);
		waitFor(exists(template));
		settle(f);
		assertEquals("the site keeps its own file", site, ((FileDocumentEditor) f.getDocumentEditor()).getSavedFile());
		assertFalse(((FileDocumentEditor) f.getDocumentEditor()).isTemplate());
	}

	@Test(timeout = 120000)
	public void revertDropsTheChangesSinceTheSave() throws Exception {
		File site = new File(tmp.getRoot(), "site.wbs");
		choose(f, f.actions.saveProjectAs);
		answerFileDialog(site);
		waitFor(exists(site));
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		settle(f);

		// Revert asks for confirmation, answered with OK; the site returns to its one saved page,
		// clean, with nothing left to undo.
		choose(f, f.actions.revertProject);
		press("OK");
		waitFor(pages(f, 1));
		settle(f);
		assertFalse(f.getDocumentEditor().isDirty());
		assertFalse("nothing left to undo", SiteDriver.find(f.getJMenuBar(), f.actions.undo).isEnabled());
	}

	@Test(timeout = 120000)
	public void aSaveAndARevertLeaveTheSiteAsItsFile() throws Exception {
		Callable<Boolean> clean = new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!f.getDocumentEditor().isDirty());
			}
		};
		// The Revert item is found once and checked after the saves and after the revert.
		AbstractButton revert = SiteDriver.find(f.getJMenuBar(), f.actions.revertProject);
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		choose(f, f.actions.saveProject);
		answerFileDialog(new File(tmp.getRoot(), "site.wbs"));
		waitFor(clean);
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 3));
		settle(f);
		// The second save needs no dialog because the file is already known.
		choose(f, f.actions.saveProject);
		waitFor(clean);
		settle(f);
		// Right after a save there is nothing to revert to, so the item is expected to be
		// disabled.
		assertFalse(revert.isEnabled());
		// Waits until no progress dialog owned by the window is still displayable before the next
		// edits.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Window[] owned = f.getOwnedWindows();
				for (int i = 0; i < owned.length; i++)
					if (owned[i] instanceof ProgressDialog && owned[i].isDisplayable())
						return Boolean.FALSE;
				return Boolean.TRUE;
			}
		});

		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 4));
		settle(f);
		// Revert drops only the fourth page, restoring the three saved pages, and leaves the site
		// clean with Revert still disabled.
		choose(f, f.actions.revertProject);
		press("OK");
		waitFor(pages(f, 3));
		settle(f);
		assertFalse("Close asks for no save", f.getDocumentEditor().isDirty());
		assertFalse(revert.isEnabled());
	}

	@Test(timeout = 120000)
	public void openRecentOfTheSavingWindowListsTheFile() throws Exception {
		final File site = new File(tmp.getRoot(), "recent.wbs");
		choose(f, f.actions.saveProjectAs);
		answerFileDialog(site);
		// A window title that starts with the file's base name marks the end of the save-as.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.getTitle().startsWith("recent"));
			}
		});
		// The File menu is opened on the event thread before the recent-documents submenu is read;
		// its first item's tool tip should be the saved file's full path.
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.fileMenu.doClick(0);
			}
		});
		try {
			assertTrue(f.recentDocMenu.isEnabled());
			assertEquals(site.getAbsolutePath(), f.recentDocMenu.getItem(0).getToolTipText());
		} finally {
			// The menu path is cleared in finally so that an open menu does not carry over into
			// later tests.
			FrameFixture.edt(new Runnable() {
				public void run() {
					MenuSelectionManager.defaultManager().clearSelectedPath();
				}
			});
		}
	}

	@Test(timeout = 120000)
	public void aSiteOpenedInANewWindowCarriesItsName() throws Exception {
		choose(f, f.actions.addPageNew);
		waitFor(pages(f, 2));
		// Opening this one-page site while the current window holds two edited pages is expected
		// to add a window titled after the file's base name.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		group.insert(new VisualCanvas(Color.white, 640, 480, true), 0);
		File site = tmp.newFile("trip.wbs");
		new XMLZipWriter(site, new XMLDocumentWrapper(group, site.getName(), site.getPath(), "WebBlender 1.2")).run();

		final int before = WindowManager.getFrames().length;
		choose(f, f.actions.openProject);
		answerFileDialog(site);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(WindowManager.getFrames().length == before + 1);
			}
		});
		Frame[] all = WindowManager.getFrames();
		WebBlenderFrame opened = (WebBlenderFrame) all[all.length - 1];
		try {
			settle(opened);
			assertEquals("trip - WebBlender", opened.getTitle());
		} finally {
			SiteDriver.close(opened);
		}
	}

	@Test(timeout = 120000)
	public void pagesAreExportedAsPictures() throws Exception {
		choose(f, f.actions.addPageFile);
		answerFileDialog(picture("sunset.png", Color.orange));
		waitFor(pages(f, 2));
		settle(f);

		File one = new File(tmp.getRoot(), "shown.png");
		// Export Page writes the shown page 800 pixels wide; exists already turns true on the
		// first bytes, so the sleep leaves time before the image is read.
		choose(f, f.actions.exportPage);
		answerFileDialog(one);
		waitFor(exists(one));
		Thread.sleep(500);
		assertEquals(800, ImageIO.read(one).getWidth());

		// Exporting every page to all.png is expected to write numbered files all-1.png and
		// all-2.png; the second is the picture page, so its sampled pixel is orange.
		choose(f, f.actions.exportPages);
		answerFileDialog(new File(tmp.getRoot(), "all.png"));
		File second = new File(tmp.getRoot(), "all-2.png");
		waitFor(exists(second));
		Thread.sleep(500);
		assertTrue(new File(tmp.getRoot(), "all-1.png").exists());
		assertEquals(Color.orange.getRGB(), ImageIO.read(second).getRGB(60, 45));
	}

	@Test(timeout = 120000)
	public void anExportWithNothingToExportLeavesTheButtonsOn() throws Exception {
		// A window built on the event thread over an empty group has no page to show or export.
		final WebBlenderFrame[] empty = new WebBlenderFrame[1];
		FrameFixture.edt(new Runnable() {
			public void run() {
				empty[0] = new WebBlenderFrame(new VisualCanvasGroup(false));
			}
		});
		try {
			assertNull(empty[0].getCanvas());
			// Both export jobs run directly on the test thread; a RuntimeException from the empty
			// window is tolerated, but Export Pages must still be enabled afterwards.
			Thread[] exports = { new ExportCanvasThread(empty[0]), new ExportCanvasesThread(empty[0]) };
			for (int i = 0; i < exports.length; i++) {
				try {
					exports[i].run();
				} catch (RuntimeException e) {
					// nothing to export
				}
				assertTrue(SiteDriver.find(empty[0].getJMenuBar(), empty[0].actions.exportPages).isEnabled());
			}
		} finally {
			SiteDriver.close(empty[0]);
		}
	}

	@Test(timeout = 120000)
	public void preferencesAreSavedAndReadBack() throws Exception {
		// Waits until the preferences dialog field is set and the dialog is showing.
		choose(f, f.actions.preferences);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.myPrefs != null && f.myPrefs.isShowing());
			}
		});
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.myPrefs.largeDialogFont.setSelected(true);
			}
		});
		press("OK");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!f.myPrefs.isShowing());
			}
		});
		// The large-font choice must reach the non-roaming preference file as a dialog.font.size
		// entry; the bytes are read as ISO-8859-1 for the text search.
		File local = new File(FilePreferenceHandler.getNonRoamingPrefFolder(), "WebBlender Prefs.pref");
		assertTrue(new String(Files.readAllBytes(local.toPath()), "ISO-8859-1").indexOf("dialog.font.size") != -1);

		// read again from the files, the dialog shows the choice
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		// The box is cleared by hand after the files are read again, so a selected box on
		// reopening can only come from the stored preferences.
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.myPrefs.largeDialogFont.setSelected(false);
			}
		});
		choose(f, f.actions.preferences);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.myPrefs.isShowing());
			}
		});
		assertTrue(f.myPrefs.largeDialogFont.isSelected());
		press(com.t4l.swing.SaveablePanel.cancel);
	}

	@Test(timeout = 120000)
	public void aSavedProxyIsUsedOnceTheProgramStarts() throws Exception {
		ProxySettings.setHttpProxy("proxy.invalid", 3128);
		// as before a new start: saved in the preferences, not yet in effect
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		try {
			// Building the program with no arguments is expected to copy the saved host and port
			// into the http.proxyHost and http.proxyPort properties.
			new WebBlender(new String[0]);
			assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
		} finally {
			// Setting the proxy to null and -1 keeps the saved proxy out of later tests.
			ProxySettings.setHttpProxy(null, -1);
		}
	}

	@Test(timeout = 120000)
	public void commandsThatOnlyTheActionHandlerKnowsReachItFromTheMenus() throws Exception {
		// Each tool item sets the preview's mode; the canvas tool, chosen with an empty selection,
		// is expected to select the shown page.
		choose(f, f.actions.magnifyTool);
		settle(f);
		assertEquals(VisualCanvasPanel.ZOOM_IN_MODE, f.getPreview().getMode());
		choose(f, f.actions.handTool);
		settle(f);
		assertEquals(VisualCanvasPanel.MOVE_MODE, f.getPreview().getMode());
		choose(f, f.actions.arrowTool);
		settle(f);
		assertEquals(VisualCanvasPanel.NO_MODE, f.getPreview().getMode());
		f.getSelectionModel().setSelection(new Object[0]);
		choose(f, f.actions.canvasTool);
		settle(f);
		assertSame(f.getCanvas(), f.getSelectionModel().getLeadingSelection());

		// A visible guide at 100 is added, and the View items are refreshed on the event thread
		// before the clear item is clicked.
		f.getCanvas().getGuides().addGuide(true, 100);
		f.getCanvas().getGuides().setVisible(true);
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.updateViewItems(true);
			}
		});
		SiteDriver.click(f.guidesClearItem);
		settle(f);
		assertEquals(0, f.getCanvas().getGuides().getGuidesCount());

		// Print and proxy settings each open a dialog that is cancelled at once, so this only
		// checks that the menus reach them.
		choose(f, f.actions.print);
		press("Cancel");
		choose(f, f.actions.proxyPreferences);
		press(com.t4l.swing.SaveablePanel.cancel);

		// a picture picked in the picture-library browser lands on the page
		File pic = picture("dog.png", Color.green);
		// An action event whose source is an image button for dog.png, sent to the window's action
		// listener, should place one picture on the shown page.
		final ImageButton pick = new ImageButton(pic.toURI().toURL(), pic.toURI().toString(), "Dog", 96);
		FrameFixture.edt(new Runnable() {
			public void run() {
				f.actionListener.actionPerformed(new ActionEvent(pick, ActionEvent.ACTION_PERFORMED, "Dog"));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(f.getCanvas().getRealChildCount() == 1);
			}
		});
		assertTrue(f.getCanvas().getChildAt(0) instanceof VisualImage);
	}

	@Test(timeout = 120000)
	public void aSiteGivenAtStartOpensInAWindow() throws Exception {
		// A site whose one page is named Start is written, and its path is passed as the program's
		// only argument.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas home = new VisualCanvas(Color.white, 640, 480, true);
		home.setName("Start");
		group.insert(home, 0);
		final File site = tmp.newFile("start.wbs");
		new XMLZipWriter(site, new XMLDocumentWrapper(group, site.getName(), site.getPath(), "WebBlender 1.2")).run();

		new WebBlender(new String[] { site.getPath() });
		final WebBlenderFrame[] shown = new WebBlenderFrame[1];
		// Scans all frames for the one whose editor holds that file, then waits until that window
		// shows its single page.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Frame[] all = WindowManager.getFrames();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof WebBlenderFrame && site.equals(((FileDocumentEditor) ((WebBlenderFrame) all[i])
							.getDocumentEditor()).getSavedFile()))
						shown[0] = (WebBlenderFrame) all[i];
				return Boolean.valueOf(shown[0] != null && shown[0].getGroup().getCanvasCount() == 1);
			}
		});
		assertEquals("Start", shown[0].getGroup().getCanvas(0).getName());
		assertTrue(shown[0].isShowing());
	}
}
