/*
 * Event that carries its Recognizer and the phrase string given at construction, which
 * getPhraseRecognized returns.
 */
package com.apple.speech.recognition;

// used by FeedbackPanel
public class DoneEvent extends Event {

	private String fPhraseRecognized;

	DoneEvent(Recognizer r, String phrase) {
		super(r);
		fPhraseRecognized = phrase;
	}

	public String getPhraseRecognized() {
		return fPhraseRecognized;
	}
}
