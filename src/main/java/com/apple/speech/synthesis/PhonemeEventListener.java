/*
 * Callback interface through which PhonemeEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface PhonemeEventListener extends EventListener {

  public void handlePhonemeEvent(PhonemeEvent event);

}
