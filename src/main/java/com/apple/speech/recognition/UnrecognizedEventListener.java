package com.apple.speech.recognition;

import java.util.EventListener;

/**
 * A listener to detect when speech is not recognized
 */
public interface UnrecognizedEventListener extends EventListener {
    /**
     * Called once per unrecognized result. All listeners receive the same event object.
     */
    void handleUnrecognizedEvent(UnrecognizedEvent ev);
}
