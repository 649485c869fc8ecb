/*
 * Event of type kError holding the error code and text position given to its package-only
 * constructor.
 */
package com.apple.speech.synthesis;

public class ErrorEvent extends SynthesisEvent {
  private int fError = 0;
  private int fPosition = -1;
  
  ErrorEvent(int Channel, int refcon, int error, int position) {
    super(Channel, refcon, SynthesisEvent.kError);
    fError = error;
    fPosition = position;
  }

  public int getError() {
    return fError;
  }

  public int getPosition() {
    return fPosition;
  }

}
