/*
 * Holds a block of native memory and its size: newText allocates the block, and finalize frees it
 * once the object is collected.
 */
package com.apple.speech.recognition;

import com.apple.mrj.jdirect.PointerStruct;
import com.apple.speech.util.SystemFunctions;

class SRTEXT extends PointerStruct {
    private int fSize;
    
    public int getSize() {
        return fSize;
    }
    
    protected void finalize() {
        SystemFunctions.freeMem(getPointer());
    }

    public SRTEXT(int address, int size) {
        super(address);
        fSize = size;
    }
    
    public static SRTEXT newText(int size) {
        return new SRTEXT(SystemFunctions.mallocMem(size), size);
    }   
        
    
}
