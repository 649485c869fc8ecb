package com.apple.speech.recognition;

/**
 * The event that fires when speech is not recognized.
 */
public class UnrecognizedEvent extends Event {
    /**
     * Package-private, so only code in this package, such as Recognizer, creates these events.
     */
    UnrecognizedEvent(Recognizer recognizer) {
        super(recognizer);
    }
}
