/*
 * Event of type kPhoneme carrying the opcode given to its package-only constructor.
 */
package com.apple.speech.synthesis;

public class PhonemeEvent extends SynthesisEvent {
  private int fOpCode = 0;
  
  PhonemeEvent(int Channel, int refcon, int opcode) {
    super(Channel, refcon, SynthesisEvent.kPhoneme);
    fOpCode = opcode;
  }

  public int getOpCode() {
    return fOpCode;
  }

}
