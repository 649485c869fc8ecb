package com.apple.speech.synthesis;

public class PauseEvent extends SynthesisEvent {
  public static final int kImmediate = 0; // pause began at the beginning of this phrase 
  public static final int kEndOfWord = 1; // pause began at the end of the word prior to the start of this phrase
  public static final int kEndOfSentence = 2; // pause began at the end of the sentence prior to the start of this phrase

  /**
   * Holds one of the k constants above once constructed.
   */
  int fPauseType = -1;
  /**
   * Kept so a listener can resume speech from the event itself.
   */
  Synthesizer fSynthesizer = null;
  
  PauseEvent(int Channel, int refcon, int type, Synthesizer synthesizer) {
    super(Channel, refcon, SynthesisEvent.kPause);
    fPauseType = type;
    fSynthesizer = synthesizer;
  }

  public int getPauseType() {
    return fPauseType;
  }

  /**
   * Resumes the paused synthesizer that sent this event.
   */
  public void continueSpeech() {
    fSynthesizer.continueSpeech();
  }
}
