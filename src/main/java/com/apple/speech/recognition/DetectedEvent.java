/*
 * Event that carries its Recognizer and a continue flag, which starts true and which listeners may
 * change.
 */
package com.apple.speech.recognition;

// used by FeedbackPanel
public class DetectedEvent extends Event {

	private boolean fContinueState = true;

	DetectedEvent(Recognizer r) {
		super(r);
	}
	
	public boolean getContinue() {
		return fContinueState;
	}
	
	public void setContinue(boolean continueState) {
		fContinueState = continueState;
	}
}
