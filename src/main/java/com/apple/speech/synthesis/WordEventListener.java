/*
 * Callback receiving each WordEvent; extending EventListener fits standard listener conventions.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface WordEventListener extends EventListener
{
    public void handleWordEvent(WordEvent ev);
}
