/*
 * Tests building a site from a theme in two ways: through the chooser dialog of a real main
 * window, and directly through the theme reader. start() creates a temporary preferences folder
 * and a picture folder holding a 400x300 landscape PNG and a 100x300 portrait PNG. The first test
 * selects the shipped theme and checks the pages of the window it opens. The other tests use
 * theme() to write one-page themes beside the picture folder and read them back. Waits for windows
 * are sleep-and-poll loops, and the 120 s timeout limits the first test.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.html.HTMLUtils;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** File > New from Theme: the shipped theme, the chooser, the reader and the new window. */
public class NewSiteFromThemeTest {
	/**
	 * Set once in start() and shared by all tests; the themes that theme() writes go into its
	 * parent folder.
	 */
	static File pictures;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("theme").toFile();
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY, new File(dir, "prefs").getAbsolutePath());
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);
		pictures = new File(dir, "Holiday");
		pictures.mkdirs();
		// One landscape and one portrait picture, so each one matches a placeholder of its own
		// shape.
		picture("wide.png", 400, 300);
		picture("tall.png", 100, 300);
	}

	static File picture(String name, int w, int h) throws Exception {
		File f = new File(pictures, name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test(timeout = 120000)
	public void aFolderOfPicturesBecomesAThemedSite() throws Exception {
		// Marks the registration check as already done before the first window is made.
		WebBlender.REGISTRATION_CHECKED = true;
		final WebBlenderFrame[] first = new WebBlenderFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				first[0] = new WebBlenderFrame(null);
				first[0].setVisible(true);
			}
		});
		// The picture list is supplied before chooseTheme(), which is why the chooser can list
		// themes straight away.
		first[0].openFileList = pictures.listFiles();
		first[0].chooseTheme();

		JDialog chooser = null;
		// Polls every 100 ms for a showing dialog with this exact title.
		while (chooser == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
					&& "New Site from Theme".equals(((JDialog) w).getTitle()))
					chooser = (JDialog) w;
		}
		// the pictures are known already, so the chooser shows the themes at once
		final JList themes = (JList) find(chooser, JList.class, null);
		// Finds the index of the entry labelled Simple; if the label appeared twice, the last
		// match would win.
		int simple = -1;
		for (int i = 0; i < themes.getModel().getSize(); i++)
			if ("Simple".equals(((FileLabel) themes.getModel().getElementAt(i)).text))
				simple = i;
		assertTrue("the Themes folder lists the theme under its label", simple != -1);
		final int index = simple;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				themes.setSelectedIndex(index);
			}
		});
		final AbstractButton create = (AbstractButton) find(chooser, AbstractButton.class, "Create");
		// Create becomes usable only after a theme is selected, so this waits for it.
		while (!create.isEnabled())
			Thread.sleep(100);
		// invokeLater returns at once, so the test thread can go on polling for the new frame
		// while the click's work runs on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				create.doClick();
			}
		});

		WebBlenderFrame site = null;
		// The new site is the first main window other than the original that reports a theme.
		while (site == null) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f instanceof WebBlenderFrame && f != first[0] && ((WebBlenderFrame) f).getTheme() != null)
					site = (WebBlenderFrame) f;
		}
		VisualCanvasGroup g = site.getGroup();
		assertEquals("the site is named after the folder", "Holiday", g.getName());
		// One title page, Home, plus one page per picture.
		assertEquals(3, g.getCanvasCount());
		assertEquals("Home", g.getCanvas(0).getName());
		assertEquals(3, g.getCanvas(0).getRealChildCount());
		// natural order of the files; each picture fills the theme's placeholder of its shape
		checkPicture(g.getCanvas(1), "tall", new Rectangle(325, 110, 150, 450));
		// Each placeholder keeps its picture's proportions: 150x450 is 1:3 like the 100x300
		// picture, and 600x450 is 4:3 like 400x300.
		checkPicture(g.getCanvas(2), "wide", new Rectangle(100, 120, 600, 450));
		// The theme in use is the shipped Simple.wbx in the Themes folder.
		assertTrue(site.getTheme().toString().endsWith("Themes/Simple.wbx"));

		// a new page of the themed site is the theme's text page
		VisualCanvas blank = site.getDefaultCanvas();
		// A new blank page takes the title page's fill and holds two members.
		assertEquals(g.getCanvas(0).getFill(), blank.getFill());
		assertEquals(2, blank.getRealChildCount());

		// the untouched empty window gives way to the new site
		for (int i = 0; i < 100 && first[0].isDisplayable(); i++)
			Thread.sleep(100);
		// After up to about 10 s of polling, the first, untouched window must have been disposed.
		assertFalse(first[0].isDisplayable());
	}

	/**
	 * Checks that a picture page is named after the file stem, holds an image member of that name
	 * with integer bounds equal to where, has the file name as its alt tag, and no longer contains
	 * the placeholder.
	 */
	static void checkPicture(VisualCanvas c, String name, Rectangle where) {
		assertEquals(name, c.getName());
		VisualMember image = WebBlenderThemeReader.getMember(c, name);
		assertTrue(image instanceof VisualImage);
		assertEquals(where, image.getBounds().getBounds());
		assertEquals(name + ".png", image.getValue(HTMLUtils.KEY_ALTTAG));
		assertEquals("the placeholder is gone", null, WebBlenderThemeReader.getMember(c, WebBlenderThemeReader.IMAGE_KEY));
	}

	/**
	 * The plainest theme is one "page" with an "image" placeholder: every picture, whatever its
	 * shape, goes on that page, there is no title page to add, and text pages use it too.
	 */
	@Test
	public void aThemeOfOnePageServesEveryPicture() throws Exception {
		// A theme whose only page is named with the page key.
		File f = theme(WebBlenderThemeReader.PAGE_KEY);
		// A dot-prefixed file that the reader must skip; it is deleted in finally so that other
		// tests see only the two pictures.
		File hidden = picture(".hidden.png", 10, 10);
		try {
			WebBlenderThemeReader reader = new WebBlenderThemeReader(f.toURI().toURL(), pictures);
			VisualCanvasGroup g = reader.getGroup();
			assertEquals("no title page, no hidden file", 2, g.getCanvasCount());
			// The tall picture fits the 200x200 box at (100,50) by height: its width is 200/3,
			// about 66.7, centred at x about 166.7; integer bounds give (166, 50, 68, 200).
			assertEquals(new Rectangle(166, 50, 68, 200), WebBlenderThemeReader.getMember(g.getCanvas(0), "tall").getBounds().getBounds());
			// The wide picture fits by width, so its height is 150, centred at y = 50 + 25 = 75.
			assertEquals(new Rectangle(100, 75, 200, 150), WebBlenderThemeReader.getMember(g.getCanvas(1), "wide").getBounds().getBounds());
			// Asking for a text page with no member, no extra argument and empty text returns the
			// same page, with its yellow fill and its placeholder still present.
			VisualCanvas text = reader.getPageCanvas((VisualMember) null, null, "");
			assertEquals(Color.yellow, text.getFill());
			assertNotNull(WebBlenderThemeReader.getMember(text, WebBlenderThemeReader.IMAGE_KEY));
		} finally {
			hidden.delete();
		}
	}

	@Test
	public void aPictureWithoutAPageOfItsShapeIsLeftOut() throws Exception {
		// With only a landscape page, the portrait picture has no page to go on, so just one page
		// is built.
		File f = theme(WebBlenderThemeReader.LANDSCAPE_KEY);
		VisualCanvasGroup g = new WebBlenderThemeReader(f.toURI().toURL(), pictures).getGroup();
		assertEquals(1, g.getCanvasCount());
		assertNotNull(WebBlenderThemeReader.getMember(g.getCanvas(0), "wide"));
	}

	@Test
	public void aThemeWithoutATitleOrAPageIsReportedAsNotATheme() throws Exception {
		// The same landscape-only theme has neither a title page nor a plain page, so asking for
		// its preview must throw.
		URL theme = theme(WebBlenderThemeReader.LANDSCAPE_KEY).toURI().toURL();
		try {
			WebBlenderThemeReader.getPreviewCanvas(theme, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.toString(), e.getMessage().startsWith("This file is not a valid theme"));
		}
	}

	/** Writes a theme of one page, with a 200x200 "image" placeholder at (100,50). */
	static File theme(String pageName) throws Exception {
		// A 400x300 yellow page named after the argument; the image key names the placeholder.
		VisualCanvas page = new VisualCanvas(Color.yellow, 400, 300, true);
		page.setName(pageName);
		VisualImage placeholder = new VisualImage(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB));
		placeholder.setName(WebBlenderThemeReader.IMAGE_KEY);
		placeholder.translate(100, 50);
		page.add(placeholder);
		VisualCanvasGroup theme = new VisualCanvasGroup(false);
		theme.add(page);
		// The file is named after the page name, so writing a theme with the same name again
		// overwrites the earlier file.
		File f = new File(pictures.getParentFile(), pageName + ".wbx");
		// run() is called directly, so the file is completely written before the path is returned.
		new XMLZipWriter(f, new XMLDocumentWrapper(theme, f.getName(), f.getPath(), "WebBlender 1.2")).run();
		return f;
	}

	/**
	 * When text is given, every component of the type is cast to AbstractButton, so text may be
	 * used only with button types.
	 */
	static Component find(Container c, Class type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText())))
				return x;
			if (x instanceof Container) {
				Component r = find((Container) x, type, text);
				if (r != null)
					return r;
			}
		}
		return null;
	}
}
