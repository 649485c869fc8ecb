package com.apple.speech.synthesis;

/**
 * Base of all synthesizer events, carrying the channel, refcon and type code.
 */
public abstract class SynthesisEvent {
 
  public static final short kStart = 0; // the start of a phrase
  public static final short kStop = 1; // the end of a phrase
  /**
   * No event class in this package uses this code.
   */
  public static final short kWord = 2;
  public static final short kSync = 3; // a sync tag
  public static final short kDone = 4; // a done message
  public static final short kError = 5; // a problem with some text
  public static final short kPhoneme = 6; // a phoneme event occurred
  public static final short kPause = 7; // a pause event occurred

  private int fRefcon;
  private int fChannel;
  private short fType;

  SynthesisEvent(int Channel, int refcon, short type) {
    fRefcon = refcon;
    fChannel = Channel;
    fType = type;
  }

  public int getRefcon() {
    return fRefcon;
  }

  /**
   * Package-private, so listeners outside the package cannot read the channel.
   */
  int getChannel() {
    return fChannel;
  }

  public short getType() {
    return fType;
  }

}
