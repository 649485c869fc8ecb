package com.t4l.action;

/**
 * Thrown when an action is built for objects that are locked against editing.
 */
public class LockedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so code that builds an action must handle locked objects.
	 */
	public LockedException(String message) {
		super(message);
	}
}
