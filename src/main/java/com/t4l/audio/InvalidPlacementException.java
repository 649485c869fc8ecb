package com.t4l.audio;

/**
 * Thrown when an audio entry cannot be placed, moved or cut where it was asked to go:
 * it would overlap another entry of its track, or the bounds lie outside the entry.
 */
public class InvalidPlacementException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPlacementException() {
		// The default message, used when the caller gives no particular reason.
		super("The audio entry cannot be placed there.");
	}

	public InvalidPlacementException(String message) {
		super(message);
	}
}
