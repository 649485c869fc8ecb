/*
 * JavaBeans property editor that offers installed voice names as tags and converts between a Voice
 * and its name. The constructor fills the tags in voice-number order from the Voice cache.
 * setAsText looks up the voice by name, and getAsText returns that name.
 */
package com.apple.speech.synthesis;

import java.beans.PropertyEditorSupport;

/* ---------------------------------------------
 * V o i c e E d i t o r
 ---------------------------------------------*/
public final class VoiceEditor extends PropertyEditorSupport {
    
    /**
     * Tag i-1 holds the name of voice i.
     */
    String[] fVoiceNameTags = null;
    /**
     * The editor keeps its own value instead of the superclass's; getValue and setValue both use
     * this field.
     */
    Object fValue = null;
    
    public VoiceEditor()
    {
       init();
    }
    
    private void init()
    {
        int count = Voice.getVoicesCount();
        fVoiceNameTags = new String[count];
        
        for (int i=1;i<=count;i++)
        {
            Voice aVoice = Voice.getVoiceByNumber(i);
            fVoiceNameTags[i-1] = aVoice.getName();
        }
    }
    
    public String[] getTags()
    {
        // A copy, so callers cannot alter the editor's list.
        return (String[]) fVoiceNameTags.clone();
    }
    
    public Object getValue() {
        return fValue;
    }
    
    public void setValue(Object val) {
        fValue = val;
        // Notifies listeners registered through PropertyEditorSupport.
        firePropertyChange();
    }
    
    public String getAsText() {
        // No voice gives null.
        return getValue() == null ? null : ((Voice)getValue()).getName();
    }

    public String getJavaInitializationString()
    {
        // A voice named Alpha yields Voice.getVoiceByName("Alpha"); with no value the quoted text
        // is null.
        return "Voice.getVoiceByName(\"" + getAsText() + "\")";
    }
    
    public void setAsText(String val) {
        // An unknown name sets the value to null.
        setValue(Voice.getVoiceByName(val));
    }
}
