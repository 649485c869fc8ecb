package com.t4l.registrar;

import com.t4l.prefs.PreferenceManager;

/**
 * A registration with a trial period: an unregistered program may be used for a number of
 * days counted from its first run (kept in the hidden store), and is locked down after.
 */
public abstract class TrialPeriodRegistrar extends Registrar {
	/** The length of the trial, in days. */
	public static final int TRIAL_DAYS = 30;

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The key, in the hidden store, of the time of the first run. */
	protected String getFirstRunName() {
		// The version is part of the key, so each version of the program starts its own trial.
		return getApplicationName() + ".v" + getApplicationVersion() + ".firstRun";
	}

	/** Returns the time of the first run, storing now if this is the first run. */
	public long getFirstRun() {
		PreferenceManager hidden = PreferenceManager.hidden;
		// -1 means no first run is stored yet. The first call stores the current time and saves
		// it, so merely asking starts the trial.
		long t = hidden.getLong(getFirstRunName(), -1);
		if (t == -1) {
			t = System.currentTimeMillis();
			hidden.setLong(getFirstRunName(), t);
			hidden.save();
		}
		return t;
	}

	public int getTrialPeriod() {
		return TRIAL_DAYS;
	}

	/**
	 * Returns the days left in the trial: the trial length on the first day, 0 once it is over
	 * or when the first run lies in the future.
	 */
	public int getDaysLeftInTrialPeriod() {
		long firstRun = getFirstRun();
		long elapsed = System.currentTimeMillis() - firstRun;
		// A first run later than now ends the trial at once.
		if (elapsed < 0)
			return 0;
		// Whole days elapsed, rounded down: after 0.5 days 30 are left, after 29.9 days 1, after
		// 30 days 0.
		long left = getTrialPeriod() - elapsed / DAY;
		return (int) Math.max(0, left);
	}

	/** Tells whether the trial is over. */
	public boolean isTrialExpired() {
		return getDaysLeftInTrialPeriod() <= 0;
	}

	/** An unregistered program is locked down once its trial is over. */
	public boolean isLockedDown() {
		return !isRegistered() && isTrialExpired();
	}

	public String getText() {
		if (isRegistered())
			return super.getText();
		String app = getApplicationName();
		if (isLockedDown())
			return "The trial period of " + app + " has expired.\n\nPlease enter a registration code to go on using "
				+ app + ".";
		int days = getDaysLeftInTrialPeriod();
		return "This is a trial version of " + app + ". You have " + days + (days == 1 ? " day" : " days")
			+ " left in the trial period.\n\nPlease enter a registration code to register " + app + ".";
	}
}
