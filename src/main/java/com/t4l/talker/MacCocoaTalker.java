package com.t4l.talker;

import com.apple.cocoa.application.NSSpeechSynthesizer;
import com.apple.cocoa.foundation.NSArray;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * This is the mac talker class using the Cocoa API. This is a class within a package
 * of classes. None of these classes should be used alone, rather, use the Talker class
 * as the starting point for speech synthesis.
 * 
 * @see Talker
 */
public class MacCocoaTalker
extends JFrame 
implements TalkerInterface {
	/**
	 * Only voice and text are passed to this synthesizer; pitch, rate and volume report -1 and
	 * ignore their setters.
	 */
	private NSSpeechSynthesizer mySynthesizer = null;
	private String text;
	private String voice;
	private float volume;  // 0.0 - 1.0
	private float pitch; // 0.0 - 1.0
	private float rate; // 0.0 - 1.0
	// display name -> full voice identifier
	Hashtable voicehash = new Hashtable();


	public MacCocoaTalker()
	{
		mySynthesizer = new NSSpeechSynthesizer();
	}
	public void start() {
		mySynthesizer.startSpeakingString(text);

	}

	public void stop() {
		mySynthesizer.stopSpeaking();
	}

	public void pause() {
		// Maps to stopSpeaking, the same as stop().
		mySynthesizer.stopSpeaking();
	}

	// pitch is not supported; -1 hides the pitch slider
	public float getPitch() {
		return -1.0f;
	}

	public void setPitch(float pitch) {
	}

	// rate is not supported; -1 hides the rate slider
	public float getRate() {
		return -1.0f;
	}

	public void setRate(float rate) {
	}


	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVoice() {
		// Returns the last display name set, or null before any setVoice() call.
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;

		// An unknown display name gives null from the table, which is passed on unchanged.
		mySynthesizer.setVoice((String)voicehash.get(voice));
	}

	// volume is not supported; -1 hides the volume slider
	public float getVolume() {
		return -1.0f;
	}

	public void setVolume(float volume) {
	}
	public String[] getVoices() {
		NSArray v = NSSpeechSynthesizer.availableVoices();

		String[] ret = new String[v.count()];
		for (int i = 0; i < v.count(); i++) {

			String voicestring = v.objectAtIndex(i).toString();
			// The display name is the part after the last '.', or the whole identifier if it has
			// none; two identifiers with the same tail share one table entry, the later one
			// winning.
			String display = voicestring.substring(voicestring.lastIndexOf('.') + 1);
			voicehash.put(display,voicestring);
			ret[i] = display;
		}
		return ret;
	}
}
