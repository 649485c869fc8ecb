/*
 * Reads one native voice description block. newVoiceDescription allocates 362 bytes, has
 * Voice.GetVoiceDescription fill them from a VoiceSpec, and wraps the block. Each getter reads a
 * field at a fixed byte offset through PointerStruct. The block is freed when this object is
 * finalized.
 */
package com.apple.speech.synthesis;

import com.apple.mrj.jdirect.PointerStruct;
import com.apple.speech.util.SystemFunctions;

/*-------------------------------------
 V o i c e D e s c r i p t i o n 
 -------------------------------------*/

// Wraps a native VoiceDescription block; fields are read at fixed byte offsets.
class VoiceDescription extends PointerStruct
{

    /**
     * Same byte count that newVoiceDescription allocates and passes to the native call.
     */
    static final int kVoiceDescriptionSize = 362;

    public int getSize()
    {
        return kVoiceDescriptionSize;
    }
   
    public int getVersion()
    {
        return getIntAt(12);
    }
    
    public String getName()
    {
        // A length byte at offset 16 is followed by that many bytes, so a length of 5 reads
        // offsets 17 through 21. The bytes are decoded with the default charset.
        byte[] nameBytes = getBytesAt(17, getByteAt(16));
        return new String(nameBytes);
    }
    
    public String getComment()
    {
        // Same length-prefixed layout, with the length at 80 and the text from 81.
        byte[] commentBytes = getBytesAt(81, getByteAt(80));
        return new String(commentBytes);
    }
    
    public int getGender()
    {
        // Each attribute is a two-byte short at offsets 336 to 344, widened to int.
        return getShortAt(336);
    }
    
    public int getAge()
    {
        return getShortAt(338);
    }
    
    public int getScript()
    {
        return getShortAt(340);
    }
    
    public int getLanguage()
    {
        return getShortAt(342);
    }
    
    public int getRegion()
    {
        return getShortAt(344);
    }
    
    VoiceDescription(int address)
    {
        super(address);
    }

    protected void finalize()
    {
        SystemFunctions.freeMem(getPointer());
    }

    public static VoiceDescription newVoiceDescription(int spec)
    {
        int voiceDesc = SystemFunctions.mallocMem(362);
        int rc = Voice.GetVoiceDescription(spec, voiceDesc, 362);
        // A failed native read returns null, which Voice treats as an unusable voice.
        if (rc != 0) return null;
        return new VoiceDescription(voiceDesc);
    }
}
