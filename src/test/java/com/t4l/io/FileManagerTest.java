package com.t4l.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class FileManagerTest {
	@Test
	public void temporaryFilesLeftByAnEarlierSessionAreDeleted() throws Exception {
		String logName = "FileManagerTest " + System.nanoTime() + ".log";
		File left = File.createTempFile("left", ".png");
		FileWriter w = new FileWriter(new File(System.getProperty("java.io.tmpdir"), logName));
		w.write(left.getAbsolutePath() + "\n");
		w.close();

		FileManager.initialize(logName);
		assertFalse(left.exists());

		File mine = FileManager.createTempFile(null, "image", "png", true);
		assertTrue(mine.getName().endsWith(".png"));
		FileManager.initialize(logName);
		assertTrue("a file of this session is kept until the session ends", mine.exists());
		FileManager.deleteTempFiles();
		assertFalse(mine.exists());
	}
}
