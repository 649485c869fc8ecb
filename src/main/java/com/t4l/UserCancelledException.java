package com.t4l;

/**
 * Thrown when the user cancels an operation (closes a file dialog, presses "Cancel" in a
 * progress dialog, ...). It is not an error: callers stop quietly when they catch it.
 */
public class UserCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being unchecked, it passes up through methods that declare nothing.
	 */
	public UserCancelledException() {
		super("The user cancelled this operation.");
	}

	public UserCancelledException(String message) {
		super(message);
	}
}
