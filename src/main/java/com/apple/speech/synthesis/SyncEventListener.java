/*
 * Callback interface through which SyncEvent objects reach listeners.
 */
package com.apple.speech.synthesis;

import java.util.EventListener;

public interface SyncEventListener extends EventListener {

  public void handleSyncEvent(SyncEvent event);

}
