/*
 * Holds one int in a 4-byte block from SystemFunctions.mallocMem; finalize frees the block.
 */
package com.apple.speech.synthesis;

import com.apple.mrj.jdirect.PointerStruct;
import com.apple.speech.util.SystemFunctions;

class IntPointer extends PointerStruct {
  public IntPointer(int val) {
    super(SystemFunctions.mallocMem(4));
    setIntAt(0,val);
  }

  public void finalize() {
     SystemFunctions.freeMem(getPointer());
  }
  public int getSize() {
    return 4;
  }
}
