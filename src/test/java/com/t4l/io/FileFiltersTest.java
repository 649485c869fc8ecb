/*
 * Checks the program's file-name filters by calling accept with a name and a fixed folder. The
 * first test pins which suffixes the site filter and the shared filter take. Matching ignores
 * case, and a name that is nothing but the suffix is refused. The second test shows a combined
 * filter accepting whatever either of its parts accepts, with suffixes given with or without their
 * leading dot.
 */
package com.t4l.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.Tech4Learning;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Test;

public class FileFiltersTest {
	/**
	 * The current folder is passed every time, so only the name changes from call to call.
	 */
	static boolean accepts(FilenameFilter f, String name) {
		return f.accept(new File("."), name);
	}

	@Test
	public void siteFiltersAcceptAndRefuseBySuffix() {
		assertTrue(accepts(Tech4Learning.WB_FILEFILTER, "My Site.wbs"));
		assertTrue(accepts(Tech4Learning.WB_FILEFILTER, "THEME.WBX"));
		assertTrue(accepts(Tech4Learning.WB_FILEFILTER, "shared.wbl"));
		assertFalse(accepts(Tech4Learning.WB_FILEFILTER, "My Site.wbs.txt"));
		assertFalse(accepts(Tech4Learning.WB_FILEFILTER, "wbs"));
		// A name made only of the suffix, with or without the dot, is refused.
		assertFalse(accepts(Tech4Learning.WB_FILEFILTER, ".wbs"));
		assertFalse(accepts(Tech4Learning.WB_FILEFILTER, "picture.ibf"));

		assertTrue(accepts(Tech4Learning.SH_FILEFILTER, "shared.wbl"));
		assertTrue(accepts(Tech4Learning.SH_FILEFILTER, "theme.wbx"));
		assertFalse(accepts(Tech4Learning.SH_FILEFILTER, "My Site.wbs"));
	}

	@Test
	public void combinedFilterAcceptsWhatAnyOfItsFiltersAccepts() {
		FilenameFilter f = new CombinedFilenameFilter(Tech4Learning.SNIPPET_FILEFILTER,
			new SuffixFileFilter(new String[] { ".txt", "RTF" }), "Library Files");
		assertTrue(accepts(f, "star.snippets"));
		assertTrue(accepts(f, "notes.TXT"));
		assertTrue(accepts(f, "letter.rtf"));
		// Matching is on the end of the name, so an extension that merely starts with a listed
		// suffix is refused.
		assertFalse(accepts(f, "letter.rtfd"));
		assertFalse(accepts(f, "photo.png"));
		assertTrue(accepts(Tech4Learning.GRAPHIC_FILEFILTER, "drawing.ibx"));
		assertFalse(accepts(Tech4Learning.GRAPHIC_FILEFILTER, "site.wbs"));
	}
}
