/*
 * Part of the stand-in for the Mac OS JDirect bridge (not served): the Java side of the host.
 * Each native method of the project's JDirect classes (com.apple.speech.*, com.apple.ae) is a
 * JNI forwarder in libjdirectshim (stubs/native/jdirectshim.c) that calls the method here named
 * <Class>_<method>, with the same parameters; these hand on to the simulated heap (Heap), the
 * synthesis host over espeak-ng (SpeechHost), the recognition host (RecognitionHost) and the
 * Apple event handlers (AppleEvents).
 */
package com.apple.mrj.jdirect;

public final class Natives {
	private Natives() {
	}

	/**
	 * Hears an utterance in place of a microphone: every listening recognizer reports the phrase
	 * of its language model that the words match, or "???".
	 * @return the phrase reported (the last, if several recognizers listen), or null if none listens
	 */
	public static String simulateUtterance(String text) {
		return RecognitionHost.hear(text);
	}

	/* ---------------- com.apple.speech.util.SystemFunctions ---------------- */

	public static int SystemFunctions_malloc(int size) {
		return Heap.malloc(size);
	}

	public static void SystemFunctions_free(int ptr) {
		Heap.free(ptr);
	}

	/* ---------------- com.apple.speech.synthesis.Synthesizer ---------------- */

	public static int Synthesizer_NewSpeechChannel(int voice, int[] chan) {
		return SpeechHost.newChannel(voice, chan);
	}

	public static int Synthesizer_SpeakText(int chan, byte[] text, int len) {
		return SpeechHost.speakText(chan, text, len);
	}

	public static int Synthesizer_StopSpeechAt(int chan, int where) {
		return SpeechHost.stopSpeechAt(chan, where);
	}

	public static int Synthesizer_PauseSpeechAt(int chan, int where) {
		return SpeechHost.pauseSpeechAt(chan, where);
	}

	public static int Synthesizer_ContinueSpeech(int chan) {
		return SpeechHost.continueSpeech(chan);
	}

	public static int Synthesizer_SetSpeechInfo(int chan, int selector, int value) {
		return SpeechHost.setSpeechInfo(chan, selector, value);
	}

	public static int Synthesizer_GetSpeechInfo(int chan, int selector, int[] value) {
		return SpeechHost.getSpeechInfo(chan, selector, value);
	}

	public static int Synthesizer_SetSpeechRate(int chan, int rate) {
		return SpeechHost.setRate(chan, rate);
	}

	public static int Synthesizer_GetSpeechRate(int chan, int[] rate) {
		return SpeechHost.getRate(chan, rate);
	}

	public static int Synthesizer_SetSpeechPitch(int chan, int pitch) {
		return SpeechHost.setPitch(chan, pitch);
	}

	public static int Synthesizer_GetSpeechPitch(int chan, int[] pitch) {
		return SpeechHost.getPitch(chan, pitch);
	}

	/* ---------------- com.apple.speech.synthesis.Voice ---------------- */

	public static int Voice_CountVoices(short[] numVoices) {
		numVoices[0] = (short) SpeechHost.countVoices();
		return 0;
	}

	public static int Voice_GetVoiceDescription(int spec, int voiceDesc, int size) {
		return SpeechHost.getVoiceDescription(spec, voiceDesc, size);
	}

	public static int Voice_GetIndVoice(int index, int voiceSpec) {
		return SpeechHost.getIndVoice(index, voiceSpec);
	}

	/* ---------------- com.apple.speech.recognition.Recognizer ---------------- */

	public static int Recognizer_SROpenRecognitionSystem(int[] systemID, int systemSpec) {
		return RecognitionHost.openSystem(systemID, systemSpec);
	}

	public static int Recognizer_SRCloseRecognitionSystem(int system) {
		return RecognitionHost.closeSystem(system);
	}

	public static int Recognizer_SRSetProperty(int object, int property, int[] value, int size) {
		return RecognitionHost.setProperty(object, property, value, size);
	}

	public static int Recognizer_SRGetProperty(int object, int property, int buffer, int[] size) {
		return RecognitionHost.getProperty(object, property, buffer, size);
	}

	public static int Recognizer_SRNewRecognizer(int system, int[] recognizer, int speechSource) {
		return RecognitionHost.newRecognizer(system, recognizer, speechSource);
	}

	public static int Recognizer_SRAddText(int languageModel, byte[] text, int textLength, int flags) {
		return RecognitionHost.addText(languageModel, text, textLength, flags);
	}

	public static int Recognizer_SRCountItems(int object, int[] count) {
		return RecognitionHost.countItems(object, count);
	}

	public static int Recognizer_SRSetLanguageModel(int recognizer, int model) {
		return RecognitionHost.setLanguageModel(recognizer, model);
	}

	public static int Recognizer_SRGetLanguageModel(int recognizer, int[] model) {
		return RecognitionHost.getLanguageModel(recognizer, model);
	}

	public static int Recognizer_SRStartListening(int recognizer) {
		return RecognitionHost.startListening(recognizer);
	}

	public static int Recognizer_SRStopListening(int recognizer) {
		return RecognitionHost.stopListening(recognizer);
	}

	public static int Recognizer_SRReleaseObject(int object) {
		return RecognitionHost.releaseObject(object);
	}

	/** A universal procedure pointer is the proc itself here. */
	public static int Recognizer_NewSRCallBackUPP(int proc) {
		return proc;
	}

	public static int Recognizer_DisposeSRCallBackUPP(int proc) {
		// Nothing is released here, because the UPP is the proc itself; on Mac OS,
		// DisposeSRCallBackUPP frees the routine descriptor that NewSRCallBackUPP allocated.
		return 0;
	}

	public static int Recognizer_SRContinueRecognition(int recognizer) {
		return RecognitionHost.continueOrCancel(recognizer);
	}

	public static int Recognizer_SRCancelRecognition(int recognizer) {
		// Cancelling only checks the recognizer here, the same as continuing, unlike the Speech
		// Recognition Manager, where SRCancelRecognition drops the utterance in progress so that
		// no result follows.
		return RecognitionHost.continueOrCancel(recognizer);
	}

	public static int Recognizer_SRNewLanguageModel(int system, int[] model, byte[] name, int nameLength) {
		return RecognitionHost.newLanguageModel(system, model, name, nameLength);
	}

	public static int Recognizer_SRNewPath(int system, int[] path) {
		return RecognitionHost.newPath(system, path);
	}

	public static int Recognizer_SRNewPhrase(int system, int[] phrase, byte[] text, int textLength) {
		return RecognitionHost.newPhrase(system, phrase, text, textLength);
	}

	public static int Recognizer_SRAddLanguageObject(int container, int object) {
		return RecognitionHost.addLanguageObject(container, object);
	}

	public static int Recognizer_SRSpeakText(int recognizer, byte[] text, int length) {
		return RecognitionHost.speakText(recognizer, text, length);
	}

	/* ---------------- com.apple.ae.AppleEventFunctions ---------------- */

	public static int AppleEventFunctions_AEInstallEventHandler(int eventClass, int eventID, int handler, int handlerRefcon, boolean isSysHandler) {
		// isSysHandler is dropped here, so every handler goes into one table, unlike the Apple
		// Event Manager, where true installs the handler in the system dispatch table instead of
		// the application's.
		return AppleEvents.installEventHandler(eventClass, eventID, handler, handlerRefcon);
	}

	public static int AppleEventFunctions_AERemoveEventHandler(int eventClass, int eventID, int handler, boolean isSysHandler) {
		return AppleEvents.removeEventHandler(eventClass, eventID, handler);
	}

	public static int AppleEventFunctions_AEGetParamPtr(int theAppleEvent, int keyword, int desiredType, int[] typeCode,
			int[] data, int maximumSize, int[] actualSize) {
		return AppleEvents.getParamPtr(theAppleEvent, keyword, desiredType, typeCode, data, maximumSize, actualSize);
	}

	public static int AppleEventFunctions_AEManagerInfo(int keyword, int[] result) {
		return AppleEvents.managerInfo(keyword, result);
	}

	public static int AppleEventFunctions_AEGetEventHandler(int eventClass, int eventID, int[] handler, int[] refcon, boolean isSysHandler) {
		// isSysHandler is ignored here as well, so the lookup never reaches a separate system
		// dispatch table.
		return AppleEvents.getEventHandler(eventClass, eventID, handler, refcon);
	}

	/** Registers the process with the window server: nothing to register with here. */
	public static int AppleEventFunctions_CPSRegisterWithServer(int targetProcess) {
		return 0;
	}
}
