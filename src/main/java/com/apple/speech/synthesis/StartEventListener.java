/*
 * Callback interface through which StartEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface StartEventListener extends EventListener {

  public void handleStartEvent(StartEvent event);

}
