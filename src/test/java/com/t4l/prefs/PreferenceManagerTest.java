/*
 * Tests the roaming, nonroaming, shared and hidden stores of PreferenceManager, as well as
 * stand-alone managers built on a Properties object. The class setup points user.home and the
 * preferences folder property at temporary folders before initialize runs. The first test can then
 * write values, run initialize again as a restart and read them back from the files. The other
 * tests pin the family rules, where a family is a key prefix ending at a dot. They also pin how
 * missing or unparsable values fall back to a backup store or to the caller's default.
 */
package com.t4l.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class PreferenceManagerTest {
	static File dir;

	@BeforeClass
	public static void useTempFolder() throws Exception {
		// Kept in dir so the first test can check that the roaming file lies inside it.
		dir = Files.createTempDirectory("prefs").toFile();
		// Both the home folder and the preferences folder are temporary, and both are set before
		// initialize runs.
		System.setProperty("user.home", Files.createTempDirectory("home").toFile().getAbsolutePath());
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY, dir.getAbsolutePath());
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
	}

	@Test
	public void preferencesSurviveARestart() {
		PreferenceManager.roaming.setBoolean("library.iphoto", false);
		PreferenceManager.roaming.setFloat("controlSize", 12.5f);
		PreferenceManager.roaming.setInt("magicPort", 50123);
		PreferenceManager.nonroaming.setFloat("dialog.font.size", 16f);
		PreferenceManager.shared.setEncryptedString("ftp.pass.last", "s3cret");
		PreferenceManager.hidden.setLong("Test.v1.firstRun", 1234567890123L);

		// a restart: the stores are read again from their files
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");

		assertFalse(PreferenceManager.roaming.getBoolean("library.iphoto", true));
		assertEquals(12.5f, PreferenceManager.roaming.getFloat("controlSize", 10f), 0f);
		assertEquals(50123, PreferenceManager.roaming.getInt("magicPort", 49995));
		assertEquals(16f, PreferenceManager.nonroaming.getFloat("dialog.font.size", 12f), 0f);
		assertEquals("s3cret", PreferenceManager.shared.getEncryptedString("ftp.pass.last", null));
		// getString returns the stored form, which must differ from the plain password given to
		// setEncryptedString.
		assertFalse("the password is not stored as typed",
			"s3cret".equals(PreferenceManager.shared.getString("ftp.pass.last", null)));
		assertEquals(1234567890123L, PreferenceManager.hidden.getLong("Test.v1.firstRun", -1));
		assertTrue(PreferenceManager.roaming.getFile().getAbsolutePath().startsWith(dir.getAbsolutePath()));
		// Each store is expected to be kept in its own file.
		assertFalse("the stores are kept in different files",
			PreferenceManager.roaming.getFile().equals(PreferenceManager.nonroaming.getFile()));
	}

	@Test
	public void familiesEndAtADot() {
		// Built on a fresh Properties, this manager shares no values with the global stores.
		PreferenceManager p = new PreferenceManager("families", new Properties());
		p.setString("webblender.library.iphoto", "false");
		p.setString("webblender.library.directories.Photos", "/p");
		p.setString("webblender.libraryX", "other");
		p.setString("library.photos", "old");

		// Only keys that go on with a dot after the prefix count, and webblender.libraryX is
		// outside, so the family has 2 members.
		assertEquals(2, p.getFamily("webblender.library").size());
		// Renaming replaces the prefix on each member, keeps the unrelated library.photos, and
		// removes the old keys.
		p.renameFamily("webblender.library", "library");
		assertEquals("false", p.getString("library.iphoto", null));
		assertEquals("/p", p.getString("library.directories.Photos", null));
		assertEquals("old", p.getString("library.photos", null));
		assertEquals("other", p.getString("webblender.libraryX", null));
		assertNull(p.getString("webblender.library.iphoto", null));

		// Deleting a family removes only the keys under that prefix.
		p.deleteFamily("library.directories");
		assertFalse(p.isDefined("library.directories.Photos"));
		assertTrue(p.isDefined("library.iphoto"));
	}

	@Test
	public void missingAndBadValuesGiveTheDefaultOrTheBackup() {
		PreferenceManager backup = new PreferenceManager("backup", new Properties());
		PreferenceManager p = new PreferenceManager("file", new Properties());
		p.addBackup(backup);
		backup.setInt("size", 7);
		p.setString("width", "wide");

		// size is missing here, so the backup's 7 is returned rather than the default 1.
		assertEquals(7, p.getInt("size", 1));
		// width holds wide, which is not a number, so the default 3 is returned, and read as a
		// boolean it gives false.
		assertEquals(3, p.getInt("width", 3));
		assertFalse(p.getBoolean("width", false));
		p.setInt("size", 9);
		assertEquals(9, p.getInt("size", 1));
		// Setting a value changes only this manager until saveToBackups copies it across.
		assertEquals(7, backup.getInt("size", 1));
		p.saveToBackups();
		assertEquals(9, backup.getInt("size", 1));
		// Setting null removes the key instead of storing a null.
		p.setString("size", null);
		assertFalse(p.getData().containsKey("size"));
	}
}
