/*
 * Stand-in for com.speechkit.JChantTTSEngine of the SpeechKit "Chant" Windows speech SDK
 * (commercial, Windows-only, not served): describes one engine (voice) of the JChantTTS stand-in.
 */
package com.speechkit;

public class JChantTTSEngine {
	private final int api;
	private final String engine;

	JChantTTSEngine(int api, String engine) {
		this.api = api;
		this.engine = engine;
	}

	/** The speech API of the engine; the espeak-ng engines all support pitch. */
	public int getAPI() {
		return api;
	}

	/** The engine (voice) name, as property 5 takes it. */
	public String getEngine() {
		return engine;
	}
}
