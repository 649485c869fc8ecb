/*
 * Callback for PauseEvent; a handler can resume speech through the event's continueSpeech.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface PauseEventListener extends EventListener {

  public void handlePauseEvent(PauseEvent event);

}
