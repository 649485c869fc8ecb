/*
 * Base class for recognizer events that keeps the Recognizer passed in; the static codes number
 * three event kinds.
 */
package com.apple.speech.recognition;

public abstract class Event {
	static int kDone         = 0; // Recognized
	static int kDetected     = 1; // Detected
	static int kUnrecognized = 2; // Unrecognized
	
	private Recognizer fRecognizer;
	
	Event(Recognizer recognizer) {
		fRecognizer = recognizer;
	}
	public Recognizer getRecognizer() {
		return fRecognizer;
	}
}
