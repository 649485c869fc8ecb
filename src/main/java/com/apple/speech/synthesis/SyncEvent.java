/*
 * Event of type kSync that wraps its int sync message in an MRJOSType; getSyncMessage returns that
 * type's string form.
 */
package com.apple.speech.synthesis;

import com.apple.mrj.MRJOSType;

public class SyncEvent extends SynthesisEvent {

  private MRJOSType fSyncMessage;

  SyncEvent(int Channel, int refcon, int syncMessage) {
    super(Channel, refcon, SynthesisEvent.kSync);

    fSyncMessage = new MRJOSType(syncMessage);
  }

  public String getSyncMessage() {
    return fSyncMessage.toString();
  }

}
