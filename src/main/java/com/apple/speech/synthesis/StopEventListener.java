/*
 * Callback interface through which StopEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface StopEventListener extends EventListener {

  public void handleStopEvent(StopEvent event);

}
