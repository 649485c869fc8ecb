/*
 * Event of type kDone carrying a channel and refcon, created only within this package.
 */
package com.apple.speech.synthesis;

public class DoneEvent extends SynthesisEvent {
  DoneEvent(int Channel, int refcon) {
    super(Channel, refcon, SynthesisEvent.kDone);
  }
}
