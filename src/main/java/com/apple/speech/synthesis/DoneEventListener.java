/*
 * Callback interface through which DoneEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface DoneEventListener extends EventListener {

  public void handleDoneEvent(DoneEvent event);

}
