package com.t4l.talker;

import com.speechkit.JChantTTS;
import com.speechkit.JChantTTSEngine;
import com.speechkit.JChantTTSEvents;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * This is the Windows talker class using the SpeechKit API. This is a class within a package
 * of classes. None of these classes should be used alone, rather, use the Talker class
 * as the starting point for speech synthesis.
 * 
 * @see Talker
 */
public class WinTalker
extends JFrame 
implements TalkerInterface, JChantTTSEvents {
	private JChantTTS mySynthesizer = new JChantTTS(true);
	private int APIval;
	private String text;
	private String voice;
	private float volume;  // 0.0 - 1.0
	private float pitch; // 0.0 - 1.0
	private float rate; // 0.0 - 1.0


	public WinTalker(){
		super();
		// Only engine 0 decides the API value, which controls pitch support.
		JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(0);
		APIval = engine.getAPI();
		// load the current engine settings so setVoice has real values to reapply
		getVolume();
		getRate();
		getPitch();
	}

	public void dispose()
	{
		if (mySynthesizer != null) 
			mySynthesizer.finalize();
	}
	public void start() {
		mySynthesizer.startPlayback(getText());

	}

	public void stop() {
		mySynthesizer.stopPlayback();
	}

	public void pause() {
		mySynthesizer.pausePlayback();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVoice() {
		// Property 5 holds the voice name; getVoices() lists engine names, so the two may differ.
		voice = mySynthesizer.getStringProperty(5);
		return voice;
	}

	public void setVoice(String voice) {
		if (voice == null) {
			return;
		} else {
			this.voice = voice;
		}
		mySynthesizer.setStringProperty(5, voice);
		// reapply the stored settings to the new voice
		setVolume(volume);
		setRate(rate);
		setPitch(pitch);
	}

	public float getVolume() {
		// Property 36 runs 0 - 100, so 80 reads back as 0.8.
		volume = mySynthesizer.getNumberProperty(36) * 0.01f;
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		int v = (int)(100.0f * volume);
		mySynthesizer.setNumberProperty(36, v);
	}

	// pitch is not available with API 7
	public float getPitch() {
		if (APIval == 7) {
			return -1.0f;
		} else {
			// Roughly 1/65356, the inverse of the factor in setPitch, so 32678 reads back as about
			// 0.5.
			pitch = mySynthesizer.getNumberProperty(21) * 1.5300813e-05f;
		}
		return pitch;
	}

	public void setPitch(float pitch) {
		if (APIval == 7) {
			return;
		}
		this.pitch = pitch;
		int v = (int)(65356.0f * pitch);
		mySynthesizer.setNumberProperty(21, v);
	}

	public float getRate() {
		rate = mySynthesizer.getNumberProperty(31) * 0.05f + 0.5f;
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
		// Maps 0.0 - 1.0 onto -10 to 10: 0.5 gives 0 and 1.0 gives 10; getRate reverses this as v
		// * 0.05 + 0.5.
		int v = (int)(20.0f * rate) -10;
		mySynthesizer.setNumberProperty(31, v);
	}

	public void hasEvent(Object arg0, Object arg1) {
	}

	/**
	 * Returns ALL of the engines available rather than just the currently loaded ones.
	 * @return a String[] of engines
	 */
	public String[] getVoices() {
		String[] ret = null;
		Vector vEngines = new Vector();
		
		// Every engine counted here is listed, not just the one in use.
		int numberOfEngines = mySynthesizer.getResourceCount(18, 0);
		for (int i = 0; i < numberOfEngines; i++) {
			JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(i);
            vEngines.add(engine.getEngine());
		}
		ret = (String[])vEngines.toArray(new String[vEngines.size()]);
		return ret;
	}
}
