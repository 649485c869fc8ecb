package com.t4l.job;

/**
 * A task for the <code>BackgroundJobManager</code>, which runs the waiting jobs one at a
 * time, those with the highest priority first.
 */
public interface Job extends Runnable {
	/** Returns the priority of the job; jobs with higher values run first. */
	public int getPriority();
}
