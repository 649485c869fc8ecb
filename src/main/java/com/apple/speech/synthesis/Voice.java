/*
 * Describes the installed speech synthesis voices and caches them for lookup by number or name.
 * For each 1-based index, native calls fill an 8-byte VoiceSpec block. VoiceDescription then reads
 * that voice's attributes, and the constructor copies them into plain fields. The first lookup
 * runs initVoiceCache, which builds an array (voice n in slot n-1) and a Hashtable keyed by name.
 * Each Voice owns its spec block and frees it when finalized. The static linkage field binds the
 * native methods to the library named by JDirect_MacOSX when the class loads.
 */
package com.apple.speech.synthesis;

import com.apple.jdirect.SharedLibrary;
import com.apple.mrj.jdirect.Linker;
import com.apple.speech.util.SystemFunctions;

import java.util.Hashtable;

public class Voice implements SharedLibrary {
    
    /**
     * Indexed by the native gender code, so getGender handles only codes 0, 1 and 2; any other
     * code throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] gender =
    { "Nueter", // Nueter. 
      "Male", // An adult male 
      "Female" // An adult female 
      };
    
    private int fVersion;
    private int fGender;
    private int fAge;
    private int fScript;
    private int fLanguage;
    private int fRegion;
    /**
     * Native address of the block filled by GetIndVoice; this Voice owns it and releases it in
     * finalize.
     */
    private int fSpec; // VoiceSpec
    private String fName;
    private String fComment;
    
    /**
     * Built together with fVoiceArray by initVoiceCache and null until the first lookup; a later
     * voice with the same name replaces an earlier one here.
     */
    private static Hashtable fVoicesDictionary = null;
    /**
     * Slot i-1 holds voice i; a slot stays null when that voice failed to load.
     */
    private static Voice[] fVoiceArray = null;
   
    /**
     * Copies every attribute at once, so the getters never read native memory after construction.
     */
    Voice(int spec, VoiceDescription desc)
    {
        fSpec = spec;
        fVersion = desc.getVersion();
        fName = desc.getName();
        fComment = desc.getComment();
        fGender = desc.getGender();
        fAge = desc.getAge();
        fScript = desc.getScript();
        fLanguage = desc.getLanguage();
        fRegion = desc.getRegion();
    }
    
    protected void finalize() {
        SystemFunctions.freeMem(fSpec);
    }
    
    public int getVersion() {
        return fVersion;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getComment() {
        return fComment;
    }
    
    public String getGender() {
        return gender[fGender];
    }
    
    public int getAge() {
        return fAge;
    }
    
    public int getScript() {
        return fScript;
    }
    
    public int getLanguage() {
        return fLanguage;
    }
    
    public int getRegion() {
        return fRegion;
    }
    
    int getVoiceSpec() {
        return fSpec;
    }
    
    public String toString() {
        return getName();
    }
    
    public String toFullString() {
        return "[Voice ver:" + getVersion() + "; name: " + getName()
        + "; comment: " + getComment() + "; gender: " + getGender() 
        + "; age: " + getAge() + "; script: " + getScript()
        + "; language: " + getLanguage() + "; region: " + getRegion() + "]";
    }    
    
    /**
     * Writes the voice count into numVoices[0]; a return of 0 means success.
     */
    static native int CountVoices(short[] numVoices);
    
    /**
     * Fills up to size bytes of description for spec into the block at voiceDesc; 0 means success.
     */
    static native int GetVoiceDescription(int spec, int voiceDesc, int size);
    
    /******** Native methods to get all the voices *************/
    // Fills the VoiceSpec block at voiceSpec for the 1-based voice index; returns 0 on success.
    static native int GetIndVoice(int index, int voiceSpec);
    
    /**
     * Turns the checked exception into an Error, so a failed lookup can escape the static
     * initializer below.
     */
    static Class loadClass (String className) {
        try {
            Class cls = Class.forName(className);
            return cls;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /********** Caching all the installed voices ************/
    public static short getVoicesCount() {
         // A one-element array serves as the out-parameter for the native count.
         short[]  numVoices = new short[1];
         int rc = CountVoices(numVoices);
         // Any nonzero status from CountVoices gives -1 instead of a count.
         if (rc == 0) return numVoices[0];
         return -1;
    }
    
    public static Voice[] getVoices() {
        if(fVoiceArray == null)
            initVoiceCache();
        // Callers get their own array, so reordering or nulling entries leaves the cache intact;
        // the Voice objects are shared.
        return (Voice[]) fVoiceArray.clone();
    }
    
    /**
     * @param num(1 based) the number of the Voice.
     * @return Voice, otherwise null
     */
    public static Voice getVoiceByNumber(int num) {
        if(fVoiceArray == null)
            initVoiceCache();
        // num is 1-based: getVoiceByNumber(1) reads slot 0.
        return fVoiceArray[num-1];
    }
    
    /**
     * @param name -- voice name
     * @return Voice, otherwise null
     */
    public static Voice getVoiceByName(String name){
        if(fVoicesDictionary == null)
            initVoiceCache();
        // Exact, case-sensitive key match; an unknown name yields null.
        Object value = fVoicesDictionary.get(name);
        return (Voice) value;
    }
    
    /**
     * Makes one pass over indexes 1..count, putting each successfully loaded voice into both
     * caches.
     */
    private synchronized static void initVoiceCache() {
        // get the voices count
        int count = getVoicesCount();
        fVoicesDictionary = new Hashtable();
        fVoiceArray = new Voice[count];
        
        for(int i=1; i <= count; i++)
        {
            Voice aVoice = initAVoiceByNumber(i);
            if (aVoice != null) {
                fVoicesDictionary.put(aVoice.getName(), aVoice);
                fVoiceArray[i-1] = aVoice;                
            }
        }
    }
    
    private static Voice initAVoiceByNumber(int num) {
        // Eight bytes are reserved for the VoiceSpec; on success the new Voice takes ownership of
        // this block.
        int voiceSpec = SystemFunctions.mallocMem(8);
        int rc = GetIndVoice(num, voiceSpec);
        // A nonzero status means the voice at this index could not be read, and initVoiceCache
        // skips the null.
        if (rc != 0) return null;
        VoiceDescription desc = VoiceDescription.newVoiceDescription(voiceSpec);
        // Freed here because no Voice will own the block.
        if (desc == null) { SystemFunctions.freeMem(voiceSpec); return null; }
        Voice v = 
            new Voice(voiceSpec, desc) ;
        return v;
    }

    public static final String JDirect_MacOSX = "/System/Library/Frameworks/Carbon.framework/Carbon";

    /**
     * Runs at class load and hands the Voice class to Linker to bind the native methods.
     * cachedVoiceClass is declared below but has no initializer, so it keeps the value assigned
     * here.
     */
    static Object linkage = new Linker((Voice.cachedVoiceClass != null) ? Voice.cachedVoiceClass : (Voice.cachedVoiceClass = loadClass("com.apple.speech.synthesis.Voice")));

    private static Class cachedVoiceClass;
}
