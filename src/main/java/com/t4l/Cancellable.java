package com.t4l;

/**
 * Something a long task asks, now and then, whether it should stop.
 */
public interface Cancellable {
	/** Tells whether the task has been cancelled. */
	public boolean isCancelled();
}
