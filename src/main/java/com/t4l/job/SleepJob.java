package com.t4l.job;

/**
 * A job that only waits, holding back the jobs of lower priority queued after it.
 */
public class SleepJob implements Job {
	/** The priority of a sleep job: above the lowest (0), so it runs before the jobs it holds back. */
	public static final int PRIORITY = 1;

	private final long millis;

	/**
	 * @param millis how long to wait, in milliseconds
	 */
	public SleepJob(long millis) {
		this.millis = millis;
	}

	public void run() {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the thread running the jobs can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public int getPriority() {
		return PRIORITY;
	}
}
