/*
 * Checks that FileManager.initialize reads the log of temporary files named by its argument and
 * deletes the files listed in the user's copy beside the non-roaming preferences. A log of the
 * same name in the shared temporary folder is left alone. It then shows that a temp file made in
 * this session survives a second initialize. That file goes, folder and all, with deleteTempFiles.
 */
package com.t4l.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.FilePreferenceHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileManagerTest {
	@Test
	public void temporaryFilesLeftByAnEarlierSessionOfThisUserAreDeleted() throws Exception {
		// The nanoTime stamp gives each run its own log name, so an earlier run's log cannot
		// affect this one.
		String logName = "FileManagerTest " + System.nanoTime() + ".log";
		File left = File.createTempFile("left", ".png");
		File others = File.createTempFile("others", ".png");
		others.deleteOnExit();
		// the user's own log is beside the preferences; the temporary folder is shared with others
		Files.write(new File(FilePreferenceHandler.getNonRoamingPrefFolder(), logName).toPath(),
				(left.getAbsolutePath() + "\n").getBytes());
		File shared = new File(System.getProperty("java.io.tmpdir"), logName);
		shared.deleteOnExit();
		Files.write(shared.toPath(), (others.getAbsolutePath() + "\n").getBytes());

		FileManager.initialize(logName);
		assertFalse(left.exists());
		assertTrue(others.exists());

		// The file asked for as image and png keeps exactly the name image.png, and the last
		// assertion expects its parent folder to be removed with it.
		File mine = FileManager.createTempFile(null, "image", "png", true);
		assertEquals("image.png", mine.getName());
		FileManager.initialize(logName);
		assertTrue("a file of this session is kept until the session ends", mine.exists());
		FileManager.deleteTempFiles();
		assertFalse("the file and its folder are gone", mine.getParentFile().exists());
	}
}
