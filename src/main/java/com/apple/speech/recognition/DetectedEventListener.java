/*
 * Listener contract: implementers receive each DetectedEvent through handleDetectedEvent.
 */
package com.apple.speech.recognition;

import java.util.EventListener;

/*
 * Detected Event
 */

public interface DetectedEventListener extends EventListener {
	public void handleDetectedEvent(DetectedEvent e);
}
