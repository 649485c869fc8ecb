/*
 * Tests the trial and registration rules of the global registrar against a fresh install. Before
 * each test, user.home and the preferences folder point at new temporary folders and the stores
 * are initialized again. The first-run time lives in the hidden store under FIRST_RUN, and the
 * days left follow from it. Tests move that time back or forward to reach the last trial day, an
 * expired trial or a first run in the future. Refused codes, and codes written into the stores by
 * hand, must both leave the registrar unregistered.
 */
package com.t4l.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.wb.WebBlenderRegistrar;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class TrialRegistrationTest {
	/**
	 * Key of the first-run time in the hidden store.
	 */
	static final String FIRST_RUN = "WebBlender.v1.firstRun";

	/**
	 * Key under which a registration code is stored.
	 */
	static final String KEY = "WebBlender.registrationKey";

	@Before
	public void freshInstall() throws Exception {
		// Both folders are new for each test, so no first-run time or code carries over between
		// tests.
		System.setProperty("user.home", Files.createTempDirectory("home").toFile().getAbsolutePath());
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("registrar").toFile().getAbsolutePath());
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
	}

	@Test
	public void aFreshInstallIsUnregisteredAndInsideItsTrial() {
		WebBlenderRegistrar r = WebBlenderRegistrar.global;
		assertFalse(r.isRegistered());
		// With no first-run time stored yet, the full TRIAL_DAYS are left.
		assertEquals(TrialPeriodRegistrar.TRIAL_DAYS, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());
		assertEquals("Unregistered", r.getCode());
		// By this point a first-run time has been recorded in the hidden store.
		assertTrue("the first run is kept in the hidden store", PreferenceManager.hidden.isDefined(FIRST_RUN));
	}

	@Test
	public void aFreshStoreGivesTheFullTrialOnTheFirstCall() {
		// the store is slow to answer, as on the first start of the program
		WebBlenderRegistrar r = new WebBlenderRegistrar() {
			protected String getFirstRunName() {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return super.getFirstRunName();
			}
		};
		assertEquals(TrialPeriodRegistrar.TRIAL_DAYS, r.getDaysLeftInTrialPeriod());
		assertTrue(r.getText(), r.getText().indexOf("expired") == -1);
	}

	@Test
	public void aWrongCodeIsRefused() {
		WebBlenderRegistrar r = WebBlenderRegistrar.global;
		String[] wrong = { "", "12345", "WB1F-0000-0000", "WB1F00000000" + "0123456789ABCDEFGHIJ",
			"WB1U00000001" + "VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV" };
		// Each string is tried with both values of the last argument, and register returns a
		// non-null result every time.
		for (int a = 0; a < wrong.length; a++) {
			assertNotNull(wrong[a], r.register(wrong[a], "Pat", false));
			assertNotNull(wrong[a], r.register(wrong[a], "Pat", true));
			assertFalse(r.isRegistered());
		}
		// A refused code leaves nothing in the non-roaming store.
		assertNull("a refused code is not stored", PreferenceManager.nonroaming.getString(KEY, null));

		// a code put in the stores by hand does not count either
		PreferenceManager.nonroaming.setString(KEY, "WB1F000000010000");
		// The code is written into both stores directly, without register, and is still not
		// accepted.
		PreferenceManager.hidden.setString(KEY, "WB1F000000010000");
		assertFalse(r.isRegistered());
		assertEquals("Unregistered", r.getCode());
	}

	@Test
	public void anExpiredTrialIsReportedAsExpired() {
		WebBlenderRegistrar r = WebBlenderRegistrar.global;
		long day = 24L * 60 * 60 * 1000;
		// 29 days and one second back leaves 1 day, so the trial is not yet locked.
		PreferenceManager.hidden.setLong(FIRST_RUN, System.currentTimeMillis() - 29 * day - 1000);
		assertEquals(1, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());

		// 31 days back gives 0 days left, an expired trial, a locked-down registrar and text that
		// says expired.
		PreferenceManager.hidden.setLong(FIRST_RUN, System.currentTimeMillis() - 31 * day);
		assertEquals(0, r.getDaysLeftInTrialPeriod());
		assertTrue(r.isTrialExpired());
		assertTrue(r.isLockedDown());
		assertTrue(r.getText(), r.getText().indexOf("expired") != -1);
	}

	@Test
	public void aNewPrefsFolderDoesNotStartTheTrialAgain() throws Exception {
		// 40 days back is past the trial, and the preferences folder is then moved and initialize
		// runs again.
		PreferenceManager.hidden.setLong(FIRST_RUN, System.currentTimeMillis() - 40 * 24L * 60 * 60 * 1000);
		System.setProperty(FilePreferenceHandler.PREFS_DIR_PROPERTY,
			Files.createTempDirectory("moved").toFile().getAbsolutePath());
		PreferenceManager.initialize("WebBlender Prefs.pref", "sysclock.cfg");
		// The move to a new folder does not start a new trial, so the registrar is still locked
		// down.
		assertTrue(WebBlenderRegistrar.global.isLockedDown());
	}

	@Test
	public void aFirstRunInTheFutureIsAnExpiredTrial() {
		// A first run one day in the future gives 0 days left and locks the registrar down.
		PreferenceManager.hidden.setLong(FIRST_RUN, System.currentTimeMillis() + 24L * 60 * 60 * 1000);
		assertEquals(0, WebBlenderRegistrar.global.getDaysLeftInTrialPeriod());
		assertTrue(WebBlenderRegistrar.global.isLockedDown());
	}
}
