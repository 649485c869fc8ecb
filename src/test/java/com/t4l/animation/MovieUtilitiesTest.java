/*
 * Exports DummyAnimation as AVI and reads the frame count back through the importer MovieUtilities
 * picks for the file. It also checks that changing the settings for a type no toolkit writes
 * throws UnsupportedOperationException.
 */
package com.t4l.animation;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Movie export through the registered movie toolkits. */
public class MovieUtilitiesTest {

	@Test
	public void exportGoesToTheToolkitThatWritesTheType() throws Exception {
		File dest = File.createTempFile("export", ".avi");
		dest.deleteOnExit();
		MovieUtilities.exportMovie(new DummyAnimation(), null, "AVI", "user.choice", false, dest);
		assertEquals(20, MovieUtilities.getFrameImporter(dest).getEstimatedFrameCount());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void aTypeNoToolkitWritesIsRefused() {
		MovieUtilities.changeMovieSettings("xyz", null, null, new DummyAnimation(), false);
	}
}
