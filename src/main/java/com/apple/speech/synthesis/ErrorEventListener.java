/*
 * Callback interface through which ErrorEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface ErrorEventListener extends EventListener {

  public void handleErrorEvent(ErrorEvent event);

}
