package com.apple.speech.synthesis;

public class StopEvent extends SynthesisEvent {
  public static final int kImmediate = 0; // stopped at the beginning of this phrase 
  public static final int kEndOfWord = 1; // stopped at the end of the word prior to the start of this phrase
  public static final int kEndOfSentence = 2; // stopped at the end of the sentence prior to the start of this phrase
  /**
   * Holds one of the k constants above once constructed.
   */
  int fStopType = -1;

  StopEvent(int Channel, int refcon, int type) {
    super(Channel, refcon, SynthesisEvent.kStop);
    fStopType = type;
  }

  public int getStopType() {
    return fStopType;
  }

}
