/*
 * Exercises FTPAccount, whose setters store into the shared preference store under keys starting
 * ftpaccount. plus the name. A new FTPAccount of the same name therefore reads back what an
 * earlier one set. The tests cover renaming, which moves the keys and the last-used site entry,
 * and cloning under a new name. They also cover deletion, and a password that is held for the
 * session but only stored once remembering is switched on.
 */
package com.t4l.io.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import org.junit.Test;

/** The favourite sites kept in the preferences, as the site manager edits them. */
public class FTPAccountTest {
	/**
	 * An account counts as listed when the ftpaccount. family holds a name key whose value equals
	 * the name itself.
	 */
	static boolean listed(String name) {
		Properties p = PreferenceManager.shared.getFamily("ftpaccount.");
		return name.equals(p.getProperty("ftpaccount." + name + ".name"));
	}

	@Test
	public void renameMovesDeleteRemovesACopyKeepsTheOriginal() {
		FTPAccount a = new FTPAccount("Renamed Site");
		a.setHost("127.0.0.1");
		a.setPort(2121);
		a.setConnectMode(FTP.ACTIVE);
		assertTrue(listed("Renamed Site"));
		assertEquals(2121, new FTPAccount("Renamed Site").getPort());

		// The clone is renamed, not the original, so the original stays listed while the copy
		// carries the active connect mode over.
		FTPAccount copy = (FTPAccount) a.clone();
		copy.setName("Renamed Site copy");
		assertTrue(listed("Renamed Site"));
		assertEquals(FTP.ACTIVE, new FTPAccount("Renamed Site copy").getConnectMode());

		// the site last used follows its renaming, and goes with its deletion
		PreferenceManager.shared.setString("ftp.site.last", "Renamed Site");
		// Renaming moves the account's keys, so the old name drops out of the list and
		// ftp.site.last is rewritten to the new name.
		a.setName("Moved Site");
		assertFalse(listed("Renamed Site"));
		assertEquals("Moved Site", PreferenceManager.shared.getString("ftp.site.last", null));
		assertEquals("127.0.0.1", new FTPAccount("Moved Site").getHost());

		FTPAccount.delete("Moved Site");
		FTPAccount.delete("Renamed Site copy");
		assertFalse(listed("Moved Site"));
		assertNull(PreferenceManager.shared.getString("ftp.site.last", null));
	}

	@Test
	public void aPasswordNotRememberedIsNotStored() {
		FTPAccount a = new FTPAccount("Secret Site");
		a.setRememberPass(false);
		a.setPassword("pw");
		assertNull(PreferenceManager.shared.getString("ftpaccount.Secret Site.pass", null));
		// A fresh account of the same name still sees the password although the store has none, so
		// it is held for the rest of the session.
		assertEquals("pw", new FTPAccount("Secret Site").getPassword()); // for this session
		a.setRememberPass(true);
		// Switching remembering on stores the password, and it is read back through the encrypted
		// getter.
		assertEquals("pw", PreferenceManager.shared.getEncryptedString("ftpaccount.Secret Site.pass", null));
		FTPAccount.delete("Secret Site");
	}
}
