/*
 * Tests publishing by clicking the window's menu items through SiteDriver: adds a second page,
 * publishes the site to a folder and then to a ZIP file, answering each file dialog with a path
 * under a new temporary directory. Output appears asynchronously, so the test polls the file
 * system with waitFor, which fails after 30 s, before it asserts.
 */
package com.t4l.wb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.Test;

/** Publishing from the File menu reaches the publish threads: a folder and a ZIP of the site's pages. */
public class PublishSiteTest {
	@Test
	public void publishesTheSiteToAFolderAndToAZip() throws Exception {
		final WebBlenderFrame f = SiteDriver.open();
		SiteDriver.choose(f, f.actions.addPageNew);
		SiteDriver.settle(f);
		// The page already in a new window plus the one just added.
		assertEquals(2, f.group.getCanvasCount());

		// A folder named site that does not exist yet inside a fresh temporary directory.
		final File dir = new File(Files.createTempDirectory("publish").toFile(), "site");
		SiteDriver.choose(f, f.actions.exportProjectToFile);
		SiteDriver.answerFileDialog(dir);
		// Polls until the second page and the media folder exist; index.html is checked only after
		// that.
		SiteDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(dir, "page2.html").exists() && new File(dir, "media").isDirectory();
			}
		});
		assertTrue(new File(dir, "index.html").exists());

		final File zip = new File(dir.getParentFile(), "site.zip");
		SiteDriver.choose(f, f.actions.exportProjectToZIP);
		SiteDriver.answerFileDialog(zip);
		SiteDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					// A ZIP that is still being written can fail to open or lack its entries, so
					// any exception counts as not finished and polling continues.
					ZipFile z = new ZipFile(zip);
					boolean done = z.getEntry("index.html") != null && z.getEntry("page2.html") != null;
					z.close();
					return done;
				} catch (Exception e) {
					return false;
				}
			}
		});
		SiteDriver.close(f);
	}
}
