/*
 * Runs SpellCheck over a sentence, after pointing the preferences folder at a temporary one and
 * initializing the preferences before the checker. check returns each flagged word as a start and
 * end index pair into the text. The two ignore options set in the roaming store, together with a
 * word added by addWord, clear every flag.
 */
package com.t4l.spell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpellCheckTest {
	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("spell").toFile().getAbsolutePath());
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
		SpellCheck.initialize();
	}

	@Test
	public void misspelledWordsOfATextAreFound() {
		String text = "The children walked to the libary. they stopped at www.example.com, NASA and page2!";
		// With the default options, a lower-case sentence start and a word with a digit are
		// flagged along with the misspelling, while the web address and the all-capital word are
		// not.
		int[][] r = SpellCheck.check(text);
		assertEquals(3, r.length);
		assertEquals("libary", text.substring(r[0][0], r[0][1]));
		assertEquals("they", text.substring(r[1][0], r[1][1]));
		assertEquals("page2", text.substring(r[2][0], r[2][1]));
		assertTrue(Arrays.asList(SpellCheck.getSuggestions("libary", 5)).contains("library"));

		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, true);
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, true);
		// Ignoring sentence capitals clears they, ignoring digit words clears page2, and the added
		// word clears libary, so nothing is flagged.
		SpellCheck.addWord("libary");
		assertArrayEquals(new int[0][], SpellCheck.check(text));
	}
}
