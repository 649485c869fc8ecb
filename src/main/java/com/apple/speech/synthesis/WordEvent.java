/*
 * Event for one word during synthesis, holding that word's position and length. The constructor
 * passes the channel and refcon to SynthesisEvent along with the kind code 2. The fields are fixed
 * at construction and exposed read-only.
 */
package com.apple.speech.synthesis;

/*-----------------------------------------------------------------------------
 *  w o r d E v e n t
 *----------------------------------------------------------------------------*/
public class WordEvent extends SynthesisEvent
{
    private int fWordPos;
    private int fWordLength;
    
    /* default */ WordEvent(int Channel, int refcon, int wordPos, int wordLength)
    {
        super(Channel, refcon, (short) 2);
        fWordPos = wordPos;
        fWordLength = wordLength;
    }
    
    public int getWordPosition() {
        return fWordPos;
    }
    
    public int getWordLength() {
        return fWordLength;
    }
    
    public String toString()
    {
        return "[WordEvent: pos = " + fWordPos + "; len = " + fWordLength + "]";
    }
}
