package com.apple.speech.recognition;

import com.apple.ae.AppleEventFunctions;
import com.apple.jdirect.SharedLibrary;
import com.apple.mrj.MRJOSType;
import com.apple.mrj.jdirect.Linker;
import com.apple.mrj.jdirect.StringUtil;
import com.apple.speech.util.SystemFunctions;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides programmatic access to speech recognition capabilities.
 *
 * @see LanguageModel
 */
public class Recognizer implements SharedLibrary, Serializable {

/**
 * The native methods declared below are resolved against this framework path.
 */
public static final String     JDirect_MacOSX = "/System/Library/Frameworks/Carbon.framework/Carbon";
static Class recognizerClass;
   /**
    * Built once when the class loads, binding the native methods below. recognizerClass is filled
    * on first use and reused after that.
    */
   static Object linkage = new Linker((recognizerClass == null) ? (recognizerClass = classForName("com.apple.speech.recognition.Recognizer")) : recognizerClass);

	private static final int     kSRDefaultRecognitionSystemID = 0;
	private static final int     kSRNoFeedbackNoListenModes	= 0;
	private static final int     kSRHasFeedbackHasListenModes = 1;
	private static final int     kSRNoFeedbackHasListenModes	= 2;
	private static final int     kSRNotifyRecognitionBeginning = 1;
	private static final int     kSRNotifyRecognitionDone = 2;
	/**
	 * 2 + 1 = 3, which asks for both the beginning and the done notifications.
	 */
	private static final int     kSRDefaultJavaMode   = kSRNotifyRecognitionDone + kSRNotifyRecognitionBeginning;

	private static final MRJOSType kSRFeedbackAndListeningModes	= new MRJOSType("fbwn");

    private static final MRJOSType 	kAESpeechSuite               = new MRJOSType("sprc");
    private static final MRJOSType 	kAESpeechDetected			= new MRJOSType("srbd");
    private static final MRJOSType 	kAESpeechDone               = new MRJOSType("srsd");

    private static final MRJOSType 	kSRSpeechStatus			= new MRJOSType("ksst");
    private static final MRJOSType 	kSRSpeechResult			= new MRJOSType("kspr");
    private static final MRJOSType 	kTypeSRSpeechResult			= new MRJOSType("tspr");
    
	private static final MRJOSType 	kSRTEXTFormat = new MRJOSType("TEXT");
    private static final MRJOSType 	kSRCallBackParam = new MRJOSType("call");
	
	private static final MRJOSType	kSRForegroundOnly	= new MRJOSType("fgon");
	private static final MRJOSType	kSRBlockBackground = new MRJOSType("blbg");
	private static final MRJOSType	kSRBlockModally = new MRJOSType("blmd");

    private static final MRJOSType	kSRNotificationParam	= new MRJOSType("noti");

	private static final int	    kSRDefaultSpeechSource	= 0;
	      
    /**
     * Static, so every Recognizer shares one system ID. -1 means it is not open. stop on the
     * last started instance closes it and resets it to -1.
     */
    private static int fSystemID = -1;
    /**
     * Number of started Recognizer instances using the shared system.
     */
    private static int fSystemUsers = 0;
    /**
     * -1 until start creates the native recognizer, and again after stop releases it.
     */
    private int fRecognizer = -1;
    
    private RecogMethodThunk fRecognitionDetectedThunk;
    private RecogMethodThunk fRecognitionDoneThunk;
    private LanguageModel fLanguageModel = new LanguageModel();
    private Vector fRecognitionDoneListeners = new Vector();
    private Vector fUnrecognizedPhraseListeners = new Vector();
    private Vector fRecognitionDetectedListeners = new Vector();
    private int fFeedBackAndListeningMode = kSRHasFeedbackHasListenModes;
    private boolean fForegroundOnly = true;
    private boolean fBlockBackground = false;
    private boolean fBlockModally = false;
    
    /**
     * Opens the system lazily and caches the ID. error throws before the field is assigned, so a
     * failed open leaves -1 and the next call tries again.
     */
    static int getSystem() {
        if (fSystemID == -1) {
            int[] system = new int[1];
            error(SROpenRecognitionSystem(system, kSRDefaultRecognitionSystemID));
            fSystemID = system[0];
        }
        return fSystemID;
    }
    
    
    /**
     * Initialize Recognizer and start listening for incoming speech.
     */
    public void start() {
        // Only the first start, or the first after stop, builds the recognizer, its properties,
        // event handlers and model. Later calls just resume listening.
        if (fRecognizer == -1) {
            int error;
            int[] property = new int[1];
            property[0] = fFeedBackAndListeningMode;
            // The listening mode is set on the system object before the recognizer exists, with a
            // size of 2. The recognizer properties below use a size of 1.
            error(SRSetProperty(getSystem(), kSRFeedbackAndListeningModes.toInt(), property, 2));
            int[] recognizer = new int[1];
            error(error = SRNewRecognizer(getSystem(), recognizer, kSRDefaultSpeechSource));
            fRecognizer = recognizer[0];
            fSystemUsers++;
            // true is sent as 1 and false as 0. The same mapping is used for the two properties
            // that follow.
            property[0] = fForegroundOnly ? 1 : 0;
            error(SRSetProperty(fRecognizer, kSRForegroundOnly.toInt(), property, 1));
	        property[0] = fBlockBackground ? 1 : 0;
	        error(SRSetProperty(fRecognizer, kSRBlockBackground.toInt(), property, 1));
	        property[0] = fBlockModally ? 1 : 0;
	        error(SRSetProperty(fRecognizer, kSRBlockModally.toInt(), property, 1));
            property[0] = kSRDefaultJavaMode;
            // Kept in a field so the callback stays reachable while the handler is installed.
            // "(III)I" matches the int(int, int, int) signature of the callback.
            fRecognitionDoneThunk = new RecogMethodThunk(this, "recognitionDoneCallback", "(III)I");
            error(error = AppleEventFunctions.AEInstallEventHandler(kAESpeechSuite.toInt(), kAESpeechDone.toInt(), fRecognitionDoneThunk.getProc(), Event.kDone, false));
            fRecognitionDetectedThunk = new RecogMethodThunk(this, "recognitionDetectedCallback", "(III)I");
            error(error = AppleEventFunctions.AEInstallEventHandler(kAESpeechSuite.toInt(), kAESpeechDetected.toInt(), fRecognitionDetectedThunk.getProc(), Event.kDetected, false));
            // Must follow SRNewRecognizer, because the model is attached to fRecognizer.
            applyLanguageModel();
        }
        // Runs on every call, whether or not the recognizer was just built.
        error(SRStartListening(fRecognizer));
    }
    
    
    /**
     * Stops speech recognition.
     */
    public void stop() {
        // Listening stops before the recognizer is released, and the shared system is closed last
        // once no other started recognizer uses it.
        // If any step throws, the fields below keep their old values.
        error(SRStopListening(fRecognizer));
        error(SRReleaseObject(fRecognizer));
        if (fSystemUsers == 1) {
            error(SRCloseRecognitionSystem(fSystemID));
            fSystemID = -1;
        }
        fSystemUsers--;
        // Resetting the recognizer makes the next start rebuild everything.
        fRecognizer = -1;
    }


    /**
     * Controls whether the Recognizer will receive speech only when the current application is 
     * in the foreground or whether it will receive speech when any other application is in 
     * foreground.
     *
     * @param val True to only receive speech when the current application is in the foreground.
     */
    public void setForegroundOnly(boolean val) {
        // Read only while start builds the recognizer, so a change takes effect after stop and
        // start.
        fForegroundOnly = val;
    }


    /**
     * Returns the foreground property.
     */
    public boolean getForegroundOnly() {
        return fForegroundOnly;
    }


    /**
     * Returns the language model object.
     */
    public LanguageModel getLanguageModel() {
        return fLanguageModel;
    }
    

    /**
     * Sets the language model object. This must be set before calling start().
     *
     * @param model Language model object.
     */
    public void setLanguageModel(LanguageModel model) {
        // Read only by start. A null model makes applyLanguageModel return without attaching a
        // model.
        fLanguageModel = model;
    }
    
    
    /**
     * Register to receive notification of when a phrase was recognized.
     *
     * @param listener An implementation of DoneEventListener to be called back to.
     */
    public void addDoneEventListener(DoneEventListener listener) {
        // Vector allows duplicates, so a listener added twice is called twice. removeElement drops
        // only the first match.
        fRecognitionDoneListeners.addElement(listener);
    }


    /**
     * Remove registered done event listener.
     *
     * @param listener Registered DoneEventListener to remove.
     */
     public void removeDoneEventListener(DoneEventListener listener) {
         fRecognitionDoneListeners.removeElement(listener);
     }


    /**
     * Register to receive notification of when speech is detected.
     *
     * @param listener An implementation of DetectedEventListener to be called back to.
     */
    public void addDetectedEventListener(DetectedEventListener listener) {
        fRecognitionDetectedListeners.addElement(listener);
    }


    /**
     * Remove registered detected event listener.
     *
     * @param listener Registered DetectedEventListener to remove.
     */
    public void removeDetectedEventListener(DetectedEventListener listener) {
        fRecognitionDetectedListeners.removeElement(listener);
    }


    /**
     * Register to receive notification of when speech was not recognized.
     *
     * @param listener An implementation of UnrecognizedEventListener to be called back to.
     */
    public void addUnrecognizedEventListener(UnrecognizedEventListener listener) {
        fUnrecognizedPhraseListeners.addElement(listener);
    }


    /**
     * Remove registered unrecognized event listener.
     *
     * @param listener Registered UnrecognizedEventListener to remove.
     */
    public void removeUnrecognizedEventListener(UnrecognizedEventListener listener) {
        fUnrecognizedPhraseListeners.removeElement(listener);
    }


    /**
     * Continues the current recognition sequence.
     */
    public void continueRecognition() {
        // The status is not passed to error, so nothing is thrown here.
        SRContinueRecognition(fRecognizer);
    }


    /**
     * Stops the current recognition sequence.
     */
    public void cancelRecognition() {
        SRCancelRecognition(fRecognizer);
    }
    
    /**
     * Speak the supplied text immediately.
     * 
     * @param text Text to be spoken.
     */
    public void speakText(String text) {
        byte[] textArray = SystemFunctions.getCharPtr(text);
        SRSpeakText(fRecognizer, textArray, textArray.length);
    }

    /**
     * Apple event handler for the done event, installed in start. A status of 0 means a result is
     * present. The phrase is then checked against the language model. Returns 0 to report the
     * event as handled.
     */
    int recognitionDoneCallback(int theAEevt, int reply, int refcon) {
        int[] actualType = new int[1];
        int[] recStatus = new int[1];
        int[] actualSize = new int[1];
        // recStatus is an int array, so 4 bytes of room are given even though a short integer is
        // requested.
        error(AppleEventFunctions.AEGetParamPtr(theAEevt, kSRSpeechStatus.toInt(), AppleEventFunctions.kTypeShortInteger.toInt(), actualType, recStatus, 4, actualSize));
        if (recStatus[0] == 0) {
            int[] recResult = new int[1];
            error(AppleEventFunctions.AEGetParamPtr(theAEevt, kSRSpeechResult.toInt(), kTypeSRSpeechResult.toInt(), actualType, recResult, 4, actualSize));
            // len goes in as the buffer capacity and comes back as the number of text bytes
            // written.
            int[] len = { getLanguageModel().getMaxLength() };
            SRTEXT strText = SRTEXT.newText(getLanguageModel().getMaxLength());
            error(SRGetProperty(recResult[0], kSRTEXTFormat.toInt(), strText.getPointer(), len));
            byte[] answer = strText.getBytes();
            // Terminates the text at the returned length before it is converted from a C string.
            answer[len[0]] = (byte) 0;
            String phrase = StringUtil.fromCString(answer);
            System.err.println(phrase);
            if (getLanguageModel().isRecognized(phrase)) {
                notifyRecognitionDoneListeners(phrase);
            } else {
                notifyUnrecognizedPhraseListeners();
            }
        }else {
            notifyUnrecognizedPhraseListeners();
        }
        return 0;
    }


    /**
     * Handler for the detected event, installed in start: speech has begun, and the event carries
     * only its status, so the detected listeners are told before the done event brings the result.
     */
    int recognitionDetectedCallback(int theAEevt, int reply, int refcon) {
        int[] actualType = new int[1];
        int[] recStatus = new int[1];
        int[] actualSize = new int[1];
        error(AppleEventFunctions.AEGetParamPtr(theAEevt, kSRSpeechStatus.toInt(), AppleEventFunctions.kTypeShortInteger.toInt(), actualType, recStatus, 4, actualSize));
        if (recStatus[0] == 0)
            notifyRecognitionDetectedListeners();
        return 0;
    }
    

    /**
     * One event object is shared by all listeners, which are called in registration order.
     */
    void notifyRecognitionDoneListeners(String phrase)
    {
        Enumeration listeners = fRecognitionDoneListeners.elements();
        DoneEvent e = new DoneEvent(this, phrase);
        while (listeners.hasMoreElements())
        {
            DoneEventListener aListener = (DoneEventListener)listeners.nextElement();
            aListener.handleDoneEvent(e);
        }
    }


    /**
     * Every listener sees the same event. The continue flag left after the last listener decides
     * whether recognition continues or is cancelled.
     */
    void notifyRecognitionDetectedListeners() 
    {
        Enumeration listeners = fRecognitionDetectedListeners.elements();
        DetectedEvent e = new DetectedEvent(this);
        while (listeners.hasMoreElements())
        {
            DetectedEventListener aListener = (DetectedEventListener)listeners.nextElement();
            aListener.handleDetectedEvent(e);
        }
        if (e.getContinue())
            SRContinueRecognition(fRecognizer);
        else
            SRCancelRecognition(fRecognizer);
    }


    void notifyUnrecognizedPhraseListeners() {
        Enumeration listeners = fUnrecognizedPhraseListeners.elements();
        UnrecognizedEvent e = new UnrecognizedEvent(this);
        while (listeners.hasMoreElements())
        {
            UnrecognizedEventListener aListener = (UnrecognizedEventListener)listeners.nextElement();
            aListener.handleUnrecognizedEvent(e);
        }
    }
    
    
    /**
     * Type 0 builds one native model from a flat phrase list. Any other type commits the model
     * tree through this recognizer. Either way the native handle is stored on fLanguageModel
     * before it is attached.
     */
    void applyLanguageModel() {
        if (fLanguageModel == null)
            return;
        // type 0: a flat list of phrases added directly to a new native model
        if (fLanguageModel.getType() == 0) {
            int[] model = new int[1];
            byte[] charPtr = SystemFunctions.getCharPtr(fLanguageModel.getName());
            error(SRNewLanguageModel(getSystem(), model, charPtr, charPtr.length));
            fLanguageModel.setPointer(model[0]);
            String[] phrases = fLanguageModel.getPhrases();
            for (int i = 0; i < phrases.length; i++) {
                charPtr = SystemFunctions.getCharPtr(phrases[i]);
                // Each phrase is passed as charPtr.length - 1 bytes. The model name above is
                // passed with its full length.
                error(SRAddText(fLanguageModel.getPointer(), charPtr, charPtr.length - 1, 0));
            }
        } else {
            Model model = fLanguageModel.getTopLanguageModel();
            model.commitToNative(this);
            fLanguageModel.setPointer(model.getNativePtr());
        }
        error(SRSetLanguageModel(fRecognizer, fLanguageModel.getPointer()));
    }
    
    
    /**
     * 0 is success. Any other code is printed and thrown as an unchecked Error, so callers unwind
     * without undoing earlier steps.
     */
    private static void error(int code) {
        if (code == 0)
            return;
        System.out.println("error! = " + code);
        throw new Error("SR error : " + code);
    }

    /**
     * Each returns a status code, with 0 meaning success. One-element arrays carry out-values, and
     * the int arguments are native handles.
     */
    native static int     SROpenRecognitionSystem(int[] systemID, int systemSpec);
    native static int     SRCloseRecognitionSystem(int system);
    native static int     SRSetProperty(int object, int property, int[] value, int size);
    native static int     SRGetProperty(int object, int property, int buffer, int[] size);
    native static int     SRNewRecognizer(int system, int[] recognizer, int speechSource);
    native static int     SRAddText(int languageModel, byte[] text, int textLength, int flags);
    native static int     SRCountItems(int object, int[] count);
    native static int     SRSetLanguageModel(int recognizer, int model);
    native static int     SRGetLanguageModel(int recognizer, int[] model);
    native static int     SRStartListening(int recognizer);
    native static int     SRStopListening(int recognizer);
    native static int     SRReleaseObject(int object);
    native static int     NewSRCallBackUPP(int proc);
    native static int     DisposeSRCallBackUPP(int proc);
    native static int     SRContinueRecognition(int recognizer);
    native static int     SRCancelRecognition(int recognizer);
    native static int     SRNewLanguageModel(int system, int[] model, byte[] name, int nameLength);
    native static int     SRNewPath(int system, int[] path);

    native static int     SRNewPhrase(int system, int[] phrase, byte[] text, int textLength);
    native static int     SRAddLanguageObject(int container, int object);

/**
 * Speaks the text immediately.
 * @param text  Bytes of text to speak.
 * @param length Number of bytes in text.
 * @return Status code of the speak command.  0 on success, error code otherwise.
 */
 static native int     SRSpeakText(int recognizer, byte[] text, int length);
     
    /**
     * Turns the checked ClassNotFoundException into an Error, so the lookup can run in a static
     * initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage());
        }  
    }
}
