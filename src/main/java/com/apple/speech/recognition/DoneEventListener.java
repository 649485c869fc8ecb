/*
 * Listener contract: implementers receive each DoneEvent, with its phrase, through
 * handleDoneEvent.
 */
package com.apple.speech.recognition;

import java.util.EventListener;

/*
 * Done Event
 */
 
public interface DoneEventListener extends EventListener {
	public void handleDoneEvent(DoneEvent e);
}
