/*
 * Event of type kStart carrying a channel and refcon, created only within this package.
 */
package com.apple.speech.synthesis;

public class StartEvent extends SynthesisEvent {
  StartEvent(int Channel, int refcon) {
    super(Channel, refcon, SynthesisEvent.kStart);
  }
}
