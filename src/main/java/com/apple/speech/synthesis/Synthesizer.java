package com.apple.speech.synthesis;

import com.apple.jdirect.SharedLibrary;
import com.apple.mrj.MRJOSType;
import com.apple.mrj.jdirect.Linker;
import com.apple.speech.util.ErrorHandler;
import com.apple.speech.util.SystemFunctions;
import com.apple.speech.util.ThreadTaskHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Synthesizer represents a text to speech engine
 */
public class Synthesizer implements SharedLibrary, Serializable {
	/**
	 * JDirect reads this path to find the library the native methods come from.
	 */
	public static final String JDirect_MacOSX = "/System/Library/Frameworks/Carbon.framework/Carbon";

	/**
	 * Builds the JDirect linkage when the class is initialized. It binds the native methods below
	 * to the framework named by JDirect_MacOSX, so it must run before any of them is called. The
	 * Class object is cached in synthesizerClass.
	 */
	static Object linkage = new Linker(Synthesizer.synthesizerClass == null ? (synthesizerClass = classForName("com.apple.speech.synthesis.Synthesizer")) : Synthesizer.synthesizerClass);

	/**
	 * Handle from NewSpeechChannel. Every native call passes it, and events report it as their
	 * channel.
	 */
	private int fChannel; // the channel context of the speech

	// callbacks (a thunk is allocated the first time a listner is added)
	private UPPMethodThunk fDoneThunk; // speech done callback
	private UPPMethodThunk fSyncThunk; // sync callback
	private UPPMethodThunk fWordThunk; // word callback
	private UPPMethodThunk fErrorThunk; // error callback
	private UPPMethodThunk fPhonemeThunk; // phoneme callback
	
	private String	fSpeechBuffer; // the buffer of text being spoken
	
	private ThreadTaskHandler fThreadTaskHandler;

	private ErrorHandler fErrorHandler;

	// the selectors for the info calls	
	private static final String		soStatus = "stat";				// long, read-only, current speech status
	private static final String		soErrors = "erro";				// long, read-only, error accumulator
	private static final String		soInputMode = "inpt";				// long, TRUE = NORM_TEXT, FALSE = PHONEMES
	private static final String		soCharacterMode = "char";			// long, TRUE = NORM_CHARACTER, FALSE = NORM_TEXT
	private static final String		soNumberMode = "nmbr";				// long, TRUE = NORM_NUMERIC, FALSE = NORM_TEXT
	private static final String		soRate = "rate";				// UnsignedFixed, words per minute
	private static final String		soPitchBase = "pbas";				// UnsignedFixed, baseline pitch
	private static final String		soPitchMod = "pmod";			// UnsignedFixed, inflection level
	private static final String		soVolume = "volm";				// unsigned Fixed, output volume
	private static final String		soSynthType = "vers";			// OSType, read-only, synthesizer type
	private static final String		soRecentSync = "sync";			// long, read-only, most recent sync mark acheived
	private static final String		soPhonemeSymbols = "phsy";			// Ptr, pointer to phoneme symbol info records
	private static final String		soCurrentVoice = "cvox";			// VoiceSpec, input VoiceSpec, selected voice when read
	private static final String		soCommandDelimiter = "dlim";			// EmbeddedCommandDelimiters rec, embedded command delimiters
	private static final String		soReset = "rset";				// void, resets the speech channel, put back defaults
	private static final String		soCurrentA5 = "myA5";				// long, read-only, needed for low level 68k speech driver callback
	private static final String		soRefCon = "refc";				// long, reference constant accessible on speech callbacks
	private static final String		soTextDoneCallBack = "tdcb";		// ProcPtr, called when a block of text completes
	private static final String		soSpeechDoneCallBack = "sdcb";		// ProcPtr, called when all speech completes
	private static final String		soSyncCallBack = "sycb";			// ProcPtr, called when a sync embedded command executed
	private static final String		soErrorCallBack = "ercb";			// ProcPtr, called when an error occurs, such as phonemes unrecognized
	private static final String		soPhonemeCallBack = "phcb";			// ProcPtr, called when any phoneme is spoken
	private static final String		soWordCallBack = "wdcb";			// ProcPtr, called when each word is spoken
	private static final String		soSynthExtension	= "xtnd";			// extended voice information
	private static final String		soSoundOutput = "sndo";				// SPBDeviceID[], sound output device

	// the corresponding OSType constants, cached
	private static final MRJOSType kSoCurrentVoiceType = new MRJOSType("cvox");
	/**
	 * Cached because the getters and setters need a selector on every call. Callback selectors are
	 * built only at first registration.
	 */
	private static final MRJOSType kSoVolumeType = new MRJOSType("volm");
	private static final MRJOSType kSoPitchModType = new MRJOSType("pmod");

	// speech listeners
	private Vector fSpeechStartListeners;	// speech start listeners (1..n)
	private Vector fSpeechStopListeners;	// speech stop listeners (1..n)
	private Vector fSpeechPauseListeners;	// speech pause listeners (1..n)

	// voice parameters
	private Voice fVoice = null;

	// cached class object for the linkage
	static Class synthesizerClass;

	
	/**
	 * create a default synthesizer object.
	 */
	public Synthesizer() {
		// The channel is made once per object and used for its whole life.
		fChannel = newChannel(0);
	}

	// methods
	/**
	 * speak the given string
	 * @param text the text to speak
	 */
	public void speakText(String text) {
		fSpeechBuffer = text;
		// SpeakText gets the byte count of the converted buffer, which need not equal
		// text.length().
		byte[] chars = SystemFunctions.getCharPtr(text);
		checkForError(SpeakText(fChannel,chars,chars.length));
		// Start listeners run on the calling thread right after SpeakText returns, whatever its
		// status, unless checkForError throws.
		fireStartEvent();
	}

	/**
	 * stop speech in progress at the current moment
	 */
	public void stopSpeech() {
		// Where-codes 0, 1 and 2 mean immediate, end of word and end of sentence; the same code
		// becomes the stop event's type.
		checkForError(StopSpeechAt(fChannel, 0));
		fireStopEvent(0);
	}

	/**
	 * stop speech in progress at the end of the current word
	 */
	public void stopSpeechAtEndOfWord() {
		checkForError(StopSpeechAt(fChannel, 1));
		fireStopEvent(1);
	}

	/**
	 * stop speech in progress at the end of current sentence.
	 */
	public void stopSpeechAtEndOfSentence() {
		checkForError(StopSpeechAt(fChannel, 2));
		fireStopEvent(2);
	}

	/**
	 * pause speech in progress at the current moment
	 */
	public void pauseSpeech() {
		// Same codes as for stopping; the pause event carries the code too.
		checkForError(PauseSpeechAt(fChannel, 0));
		firePauseEvent(0);
	}

	/**
	 * pause speech at the end of the current word
	 */
	public void pauseSpeechAtEndOfWord() {
		checkForError(PauseSpeechAt(fChannel, 1));
		firePauseEvent(1);
	}

	/**
	 * pause speech at the end of the current sentence
	 */
	public void pauseSpeechAtEndOfSentence() {
		checkForError(PauseSpeechAt(fChannel, 2));
		firePauseEvent(2);
	}

	/**
	 * continue speaking at the point where speech was previously paused
	 */
	public void continueSpeech() {
		// Resuming fires no listener event.
		checkForError(ContinueSpeech(fChannel));
	}

	/**
	 * Returns null when no handler is set, so every status is then ignored. Callers treat a
	 * non-null result as failure.
	 */
	ErrorHandler.ErrorHandlerThrowable checkForError(int error)
	{
		if ( fErrorHandler == null )
			return null;
		return fErrorHandler.checkStatus(error);
	}

	/** set the handler for errors in the Synthesizer
	 * 	@param handler - the handler for errors from the Synthesizer
	 */
	public void setErrorHandler( ErrorHandler handler )
	{
		fErrorHandler = handler;
	}
	
	/** get the handler for errors in the Synthesizer
	 * 	@return the handler for errors from the Synthesizer
	 */
	public ErrorHandler getErrorHandler( )
	{
		return fErrorHandler;
	}

	/** Set the ThreadTaskHandler  - This will set how call backs are made for a Synthesizer
	 *	@param threadTaskHandler - the handler for ThreadTasks called from the Synthesizer
	 */
	public void setThreadTaskHandler( ThreadTaskHandler threadTaskHandler )
	{
		fThreadTaskHandler = threadTaskHandler;
	}
	
	/** Get the ThreadTaskHandler  - This will get how call backs are made for a Synthesizer
	 *	@return the handler for ThreadTasks for the Synthesizer
	 */
	public ThreadTaskHandler getThreadTaskHandler( )
	{
		return fThreadTaskHandler;
	}
		
	/** get the current synthesizer voice 
	 * 	@return the currently set synthesizer voice 
	 */
	public Voice getVoice() {
		// Defaults to voice number 1 on first call. Only setVoice changes this field, so it is
		// never read back from the channel.
		if ( fVoice == null ) {
			fVoice = Voice.getVoiceByNumber(1);
		}
		return fVoice ;
	}

	/** set the synthesizer voice
	 * 	@param voice the desired voice
	 */
	public void setVoice(Voice voice) {
		if (voice == null) {
			return;
		}
		// Stored before the native call, so getVoice returns this voice even if the channel
		// rejects it.
		fVoice = voice;
		checkForError(SetSpeechInfo(fChannel, kSoCurrentVoiceType.toInt(),
								fVoice.getVoiceSpec()));
	}
	
	/** set the synthesizer voice
	 * 	@param voice a string representing the desired voice
	 */
	public void setVoice(String voice) {
		if (voice == null) {
			return;
		}
		// If the lookup yields null, the overload above returns without any change.
		setVoice(Voice.getVoiceByName(voice));
	}

	/**
	 * get the voice pitch
	 * @return the voice pitch, or -1 if the error handler reports an error
	 */
	public int getPitch() {
		// The one-element array is the out parameter. Without an error handler a failure goes
		// undetected, and 0 may be returned.
		int[] pitch = new int[] {0};
		if (checkForError(GetSpeechPitch( fChannel, pitch)) == null) {
			return pitch[0];
		}
		// The values are unsigned, so -1 also matches a stored 0xFFFFFFFF, and callers cannot tell
		// the two apart.
		return -1;
	}

	/**
	 * set the voice pitch
	 * @param pitch the desired pitch
	 */
	public void setPitch(int pitch) {
		// The pitch is passed raw, in the same form GetSpeechPitch returns.
		checkForError(SetSpeechPitch(fChannel, pitch));
	}

	/**
	 * get the speech rate
	 * @return the current speech rate, or -1 if the error handler reports an error
	 */
	public int getRate() {
		// The rate comes back as raw UnsignedFixed (16.16): 180 words per minute reads as 180 <<
		// 16 = 11796480.
		int[] rate = new int[] {0};
		if (checkForError(GetSpeechRate(fChannel, rate)) == null) {
			return rate[0];
		}
		return -1;
	}

	/**
	 * set the speech rate
	 * @param rate the desired rate
	 */
	public void setRate(int rate) {
		// The rate must be in the same 16.16 form. Passing 180 asks for 180/65536, under 0.003
		// words per minute.
		checkForError(SetSpeechRate(fChannel, rate));
	}
	
	/**
	 * get the pitch modulation of the voice
	 * @return the current voice pitch modulation level, or -1 if the error handler reports an error
	 */
	public int getPitchMod() {
		int[] mod = new int[] {0};
		if (checkForError(GetSpeechInfo(fChannel, kSoPitchModType.toInt(), mod)) == null) {
			return mod[0];
		}
		return -1;
	}

	/**
	 * set the pitch modulation of the voice
	 * @param pmod the pitch modulation level
	 */
	public void setPitchMod(int pmod) {
		// The level goes through IntPointer.getPointer() rather than as a plain int, while the
		// getter reads the same selector into an int[].
		IntPointer ip=new IntPointer(pmod);
		checkForError(SetSpeechInfo(fChannel, kSoPitchModType.toInt(), ip.getPointer()));
	}

	/**
	 * get the current volume
	 * @return the current volume, or -1 if the error handler reports an error
	 */
	public int getVolume() {
		int[] vol = new int[] {0};
		if (checkForError(GetSpeechInfo(fChannel, kSoVolumeType.toInt(), vol)) == null) {
			return vol[0];
		}
		return -1;
	}

	/**
	 * set the voice volume
	 * @param volume the desired volume
	 */
	public void setVolume(int volume) {
		// Same pattern as setPitchMod, with the volume selector.
		IntPointer ip=new IntPointer(volume);
		checkForError(SetSpeechInfo(fChannel, kSoVolumeType.toInt(), ip.getPointer()));
	}

	// utils
	private static int newChannel (int voiceSpec) {
		// The one-element array receives the channel from the out parameter. The returned status
		// is not checked, so the result is whatever the array holds afterwards: 0 if nothing was
		// written.
		int [] chan = new int [1];
		NewSpeechChannel(voiceSpec,chan);
		return chan[0];
	}


	/**
	 * determines the start delimiter for embedded command strings: the string returned is "[["
	 */
	public String getStartDelimiter() {		// get embedded start and end delimiters
		// Fixed strings; the channel is not asked for its delimiters.
		return "[[";
	}

	/**
	 * determines the end delimiter for embedded command strings: the string returned is "]]"
	*/
	public String getEndDelimiter() {
		return "]]";
	}

	// the list of speech start listeners
	/**
	 * add a start event listener to this synthesizer object
	 * @param listener the listener to add.
	 */
	 public void addStartEventListener(StartEventListener listener) {
	 	// Null is ignored. The same listener can be added twice and is then called twice; removal
	 	// drops one occurrence at a time.
	 	if (listener == null) return;
		// The list is created on first add, so the fire methods must check for null.
		if (fSpeechStartListeners == null) {
			fSpeechStartListeners = new Vector();
		}
		fSpeechStartListeners.addElement(listener);
	 }

	/**
	 * remove a start event listener from this synthesizer object
	 * @param listener the listener to remove.
	 */
	public void removeStartEventListener(StartEventListener listener) {
		if (listener == null || fSpeechStartListeners== null) return;
		fSpeechStartListeners.removeElement(listener);
	 }

	 // the list of speech stop listeners
	/**
	 * add a stop event listener to this synthesizer object
	 * @param listener the listener to add.
	 */
	public void addStopEventListener(StopEventListener listener) {
	 	if (listener == null) return;
		if (fSpeechStopListeners == null) {
			fSpeechStopListeners = new Vector();
		}
		fSpeechStopListeners.addElement(listener);
	 }

	/**
	 * remove a stop event listener from this synthesizer object
	 * @param listener the listener to remove.
	 */
	public void removeStopEventListener(StopEventListener listener) {
		if (listener == null || fSpeechStopListeners== null) return;
		fSpeechStopListeners.removeElement(listener);
	 }

	/**
	 * the internal firing method to generate a start event
	 */
	 void fireStartEvent() {
	 	// Runs on the caller's thread and ignores fThreadTaskHandler, unlike the native callbacks
	 	// below. The refcon in start events is always -1.
	 	if (fSpeechStartListeners == null)
			return;
	 	StartEvent e= new StartEvent(fChannel,-1);
		StartEventListener aListener;
		for (Enumeration listeners = fSpeechStartListeners.elements(); listeners.hasMoreElements();) {
			aListener= (StartEventListener) listeners.nextElement();
			aListener.handleStartEvent(e);
		}
	 }

	/**
	 * the internal firing method to generate a stop event
	 */
	void fireStopEvent(int type) {
		if (fSpeechStopListeners == null)
			return;
		StopEvent e= new StopEvent(fChannel,-1,type);
		StopEventListener aListener;
		for (Enumeration listeners= fSpeechStopListeners.elements(); listeners.hasMoreElements();) {
			aListener= (StopEventListener) listeners.nextElement();
			aListener.handleStopEvent(e);
		}
	}

	/**
	 * the internal firing method to generate a pause event
	 */
	void firePauseEvent(int type) {
		if (fSpeechPauseListeners == null) return;
		// Unlike start and stop events, the pause event also carries this synthesizer.
		PauseEvent e= new PauseEvent(fChannel,-1,type, this);
		PauseEventListener aListener;
		for (Enumeration listeners= fSpeechPauseListeners.elements(); listeners.hasMoreElements();) {
			aListener= (PauseEventListener) listeners.nextElement();
			aListener.handlePauseEvent(e);
		}
	}


/* --------------------- async call backs --------------------------- */
	// the list of speech done listeners
	/**
	 * add a done event listener to this synthesizer object
	 * @param listener the listener to add.
	 */
	 public void addDoneEventListener(DoneEventListener listener) {
	 	if (listener == null) return;
	 	// The thunk is made and registered with the channel only for the first listener; later
	 	// adds only append. Removing every listener leaves the callback registered, and it then
	 	// walks an empty list.
	 	if (fDoneThunk == null) {
			// The method name and signature must match speechDoneCallback exactly: "(II)V" means
			// two ints and a void return. A rename still compiles but breaks the upcall.
			fDoneThunk= new UPPMethodThunk(this,"speechDoneCallback","(II)V");
			MRJOSType ostype= new MRJOSType(soSpeechDoneCallBack);
			SetSpeechInfo(fChannel,ostype.toInt(),fDoneThunk.getProc());		
	 	}
		fDoneThunk.fListeners.addElement(listener);
	 }

	 /**
	  * remove a done event listener from this synthesizer object
	  * @param listener the listener to remove.
	  */
	 public void removeDoneEventListener(DoneEventListener listener) {
		 if (listener == null || fDoneThunk == null) return;
		 // Vector.remove drops the first equal element; a listener that is not present is ignored.
		 fDoneThunk.fListeners.remove(listener);
	 }

	 // the list of sync listeners
	/**
	 * add a sync event listener to this synthesizer object
	 * @param listener the listener to add.
	  */
	public void addSyncEventListener(SyncEventListener listener) {
	 	if (listener == null) return;
	 	if (fSyncThunk == null) {
			fSyncThunk= new UPPMethodThunk(this,"syncCallback","(III)V");
			MRJOSType ostype= new MRJOSType(soSyncCallBack);
			// Only this registration checks its status, and it only reports to stderr. The
			// listener is added either way.
			if ( SetSpeechInfo(fChannel,ostype.toInt(),fSyncThunk.getProc()) != 0 ) {
				System.err.println("Failed to add sync callback");
			}		
	 	}
		fSyncThunk.fListeners.addElement(listener);
	 }

	/**
	 * remove a sync event listener from this synthesizer object
	 * @param listener the listener to remove.
	 */
	 public void removeSyncEventListener(SyncEventListener listener) {
		 if (listener == null || fSyncThunk == null) return;
		 fSyncThunk.fListeners.remove(listener);
	 }


	 // the list of word event listeners
	/**
	 * add a word event listener to this synthesizer object
	 * @param listener the listener to add.
	 */
     public void addWordEventListener(WordEventListener listener) {
	 	if (listener == null) return;
	 	if (fWordThunk == null) {
			fWordThunk = new UPPMethodThunk(this,"wordCallback","(IIII)V");
			MRJOSType ostype = new MRJOSType(soWordCallBack);
			SetSpeechInfo(fChannel,ostype.toInt(),fWordThunk.getProc());		
	 	}
		fWordThunk.fListeners.addElement(listener);
	 }

	 /**
	  * remove a word event listener from this synthesizer object
	  * @param listener the listener to remove.
	  */
	 public void removeWordEventListener(WordEventListener listener) {
		 if (listener == null || fWordThunk == null) return;
		 fWordThunk.fListeners.remove(listener);
	 }

	 // the list of error event listeners
	/**
	 * add an error event listener to this synthesizer object
	 * @param listener the listener to add.
	  */
	public void addErrorEventListener(ErrorEventListener listener) {
	 	if (listener == null) return;
	 	if (fErrorThunk == null) {
			fErrorThunk= new UPPMethodThunk(this,"errorCallback","(IIII)V");
			MRJOSType ostype= new MRJOSType(soErrorCallBack);
			SetSpeechInfo(fChannel,ostype.toInt(),fErrorThunk.getProc());		
	 	}
		fErrorThunk.fListeners.addElement(listener);
	 }

	/**
	 * remove an error event listener from this synthesizer object
	 * @param listener the listener to remove.
	 */
	 public void removeErrorEventListener(ErrorEventListener listener) {
		 if (listener == null || fErrorThunk == null) return;
		 fErrorThunk.fListeners.remove(listener);
	 }

	 // the list of phoneme event listeners
	/**
	 * add a phoneme event listener to this synthesizer object
	 * @param listener the listener to add.
	  */
	public void addPhonemeEventListener(PhonemeEventListener listener) {
	 	if (listener == null) return;
	 	if (fPhonemeThunk == null) {
			fPhonemeThunk= new UPPMethodThunk(this,"phonemeCallback","(III)V");
			MRJOSType ostype= new MRJOSType(soPhonemeCallBack);
			SetSpeechInfo(fChannel,ostype.toInt(),fPhonemeThunk.getProc());		
	 	}
		fPhonemeThunk.fListeners.addElement(listener);
	 }

	/**
	 * remove a phoneme event listener from this synthesizer object
	 * @param listener the listener to remove.
	 */
	 public void removePhonemeEventListener(PhonemeEventListener listener) {
		 if (listener == null || fPhonemeThunk == null) return;
		 fPhonemeThunk.fListeners.remove(listener);
	 }

	/**
	 * the upcall method to generate a done event
	 */
	private void speechDoneCallback(final int Channel, final int refcon) {
	 	if (fDoneThunk == null) return;
		// The enumeration and the one shared event object are taken now. With a handler they are
		// used later, so listeners added or removed in between may or may not be seen.
		final Enumeration listeners = fDoneThunk.fListeners.elements();
		final DoneEvent e= new DoneEvent(Channel	,refcon);

		// Without a handler, listeners run on whatever thread the native callback arrives on.
		if (fThreadTaskHandler == null ) {
			while (listeners.hasMoreElements()) {
				DoneEventListener aListener= (DoneEventListener) listeners.nextElement();
				aListener.handleDoneEvent(e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					while (listeners.hasMoreElements()) {
						DoneEventListener aListener= (DoneEventListener) listeners.nextElement();
						aListener.handleDoneEvent(e);
					}
				}
			};
			// The handler decides when and on which thread the listeners run; this method does not
			// itself wait for them.
			fThreadTaskHandler.invoke( r );
		}
	}

	/**
	 * the upcall method to generate speech sync events
	 */
	private void syncCallback(final int Channel, final int refcon, final int syncMessage) {
		// Same dispatch as speechDoneCallback; syncMessage is passed on unchanged.
		if (fSyncThunk == null) return;
		final Enumeration listeners = fSyncThunk.fListeners.elements();
		final SyncEvent e= new SyncEvent(Channel, refcon, syncMessage);
			
		if (fThreadTaskHandler == null ) {
			while (listeners.hasMoreElements()) {
				SyncEventListener aListener= (SyncEventListener) listeners.nextElement();
				aListener.handleSyncEvent(e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					while (listeners.hasMoreElements()) {
						SyncEventListener aListener= (SyncEventListener) listeners.nextElement();
						aListener.handleSyncEvent(e);
					}
				}
			};
			fThreadTaskHandler.invoke( r );
		}
	}

	/**
	 * the upcall method to generate each word event
	 */
	private void wordCallback(final int Channel, final int refcon, final int wordPos, final int wordLength) {
		// wordPos and wordLength are passed on as received; they are not checked against
		// fSpeechBuffer.
		if (fWordThunk == null) return;
		final Enumeration listeners = fWordThunk.fListeners.elements();
		final WordEvent e= new WordEvent(Channel, refcon, wordPos,wordLength);
			
		if (fThreadTaskHandler == null ) {
			while (listeners.hasMoreElements()) {
				WordEventListener aListener= (WordEventListener) listeners.nextElement();
				aListener.handleWordEvent(e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					while (listeners.hasMoreElements()) {
						WordEventListener aListener= (WordEventListener) listeners.nextElement();
						aListener.handleWordEvent(e);
					}
				}
			};
			fThreadTaskHandler.invoke( r );
		}
			
	}

	/**
	 * the upcall method to generate error events
	 */
	private void errorCallback(final int Channel, final int refcon, final int error,final int position) {
		// Same dispatch as speechDoneCallback; error and position are passed on as received.
		if (fErrorThunk == null) return;
		final Enumeration listeners = fErrorThunk.fListeners.elements();
		final ErrorEvent e= new ErrorEvent(Channel, refcon, error, position);
			
		if (fThreadTaskHandler == null ) {
			while (listeners.hasMoreElements()) {
				ErrorEventListener aListener= (ErrorEventListener) listeners.nextElement();
				aListener.handleErrorEvent(e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					while (listeners.hasMoreElements()) {
						ErrorEventListener aListener= (ErrorEventListener) listeners.nextElement();
						aListener.handleErrorEvent(e);
					}
				}
			};
			fThreadTaskHandler.invoke( r );
		}
			
	}

	/**
	 * the upcall method to generate phoneme events
	 */
	private void phonemeCallback(final int Channel, final int refcon, final int opcode) {
		// Same dispatch as speechDoneCallback; opcode is passed on as received.
		if (fPhonemeThunk == null) return;
		final Enumeration listeners = fPhonemeThunk.fListeners.elements();
		final PhonemeEvent e= new PhonemeEvent(Channel, refcon, opcode);

		if (fThreadTaskHandler == null ) {
			while (listeners.hasMoreElements()) {
				PhonemeEventListener aListener= (PhonemeEventListener) listeners.nextElement();
				aListener.handlePhonemeEvent(e);
			}
		} else {
			Runnable r = new Runnable() {
				public void run() {
					while (listeners.hasMoreElements()) {
						PhonemeEventListener aListener= (PhonemeEventListener) listeners.nextElement();
						aListener.handlePhonemeEvent(e);
					}
				}
			};
			fThreadTaskHandler.invoke( r );
		}
			
	}
	
	/* -------------------- native speech calls --------------------------- */

	/** native jdirect call to NewSpeechChannel
	 */
	private static native int NewSpeechChannel (
		/*in*/ int the_voice,
		/*out*/int[] the_channel
	);

	/** native jdirect call to SpeakText
	 */
	private static native int SpeakText (
		/*in*/	int chan,
		/*in*/	byte[] textBuf,
		/*in*/	int byteLength
	);

	/** native jdirect call to StopSpeechAt
	 */
	private static native int StopSpeechAt (
		/*in*/	int chan,
		/*in*/	int int_where_to_stop   /* 0 = immediate (kImmediate),1= at end of word (kEndOfWord), 2 = at end of sentence (kEndOfSentence) */
	);

	/** native jdirect call to PauseSpeechAt
	 */
	private static native int PauseSpeechAt (
		/*in*/	int chan,
		/*in*/	int int_where_to_pause   /* 0 = immediate (kImmediate),1= at end of word (kEndOfWord), 2 = at end of sentence (kEndOfSentence) */
	);

	/** native jdirect call to ContinueSpeech
	 */
	private static native int ContinueSpeech (
		/*in*/	int chan
	);

	/** native jdirect call to SetSpeechInfo
	 */
	private static native int SetSpeechInfo (
		/*in*/	int chan,
		
		/*in*/	int selector,	// a selector
		/*in*/ 	int value								// value to set
	);

	/** native jdirect call to GetSpeechInfo
	 */
	private static native int GetSpeechInfo (
		/*in*/	int chan,
		/*in*/	int selector,	// a selector
		/*out*/	int[] value							// value to get
	);

	/** native jdirect call to SetSpeechRate
	 */
	private static native int SetSpeechRate (
		/*in*/	int chan,
		/*in*/	int rate	// unsigned
	);

	/** native jdirect call to GetSpeechRate
	 */
	private static native int GetSpeechRate (
		/*in*/	int chan,
		/*out*/	int[] rate		// unsigned
	);

	/** native jdirect call to SetSpeechPitch
	 */
	private static native int SetSpeechPitch (
		/*in*/	int chan,
		/*in*/	int pitch	// unsigned
	);

	/** native jdirect call to GetSpeechPitch
	 */
	private static native int GetSpeechPitch (
		/*in*/	int chan,
		/*out*/	int[] pitch		// unsigned
	);



	/**
	 * Turns the checked ClassNotFoundException into an Error so it can be used in field
	 * initializers such as linkage.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
