package com.t4l.talker;

import com.apple.speech.synthesis.Synthesizer;
import com.apple.speech.synthesis.Voice;

import javax.swing.JFrame;

/**
 * This is the mac talker class using the specialized 1.3.x api. This is a class within a package
 * of classes. None of these classes should be used alone, rather, use the Talker class
 * as the starting point for speech synthesis.
 * 
 * @see Talker
 */
public class Mac13xTalker
extends JFrame 
implements TalkerInterface {
	/**
	 * Every control call goes straight to this synthesizer, created in the constructor; only
	 * dispose() checks it for null.
	 */
	private Synthesizer mySynthesizer = null;
	private String text;
	private String voice;
	private float volume;  // 0.0 - 1.0
	private float pitch; // 0.0 - 1.0
	private float rate; // 0.0 - 1.0


	public Mac13xTalker()
	{
		mySynthesizer = new Synthesizer();
	}

	public void dispose()
	{
		if (mySynthesizer != null) 
			mySynthesizer.stopSpeech();
	}
	public void start() {
		mySynthesizer.speakText(getText());

	}

	public void stop() {
		mySynthesizer.stopSpeech();
	}

	public void pause() {
		mySynthesizer.pauseSpeech();
	}

	public float getPitch() {
		// Pitch is held here as a 0.0 - 1.0 fraction of 5000000, so a synthesizer pitch of 2500000
		// reads back as 0.5.
		pitch = mySynthesizer.getPitch()/5000000f;
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
		// The reverse of getPitch: 0.5 becomes 2500000; the cast drops any fraction.
		mySynthesizer.setPitch((int)(pitch*5000000f));

	}

	public float getRate() {
		// Rate is a 0.0 - 1.0 fraction of 20000000, so 10000000 reads back as 0.5.
		rate = (mySynthesizer.getRate())/20000000f;
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
		mySynthesizer.setRate((int)(rate*20000000f));
	}


	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVoice() {
		voice = mySynthesizer.getVoice().getName();
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
		mySynthesizer.setVoice(voice);
	}

	public float getVolume() {
		// Volume is a fraction of 65536, so 32768 reads back as 0.5 and 65536 as 1.0.
		volume = ((float) mySynthesizer.getVolume())/65536.0f;
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		mySynthesizer.setVolume((int) (volume *65536.0f));
	}
	public Synthesizer getMySynthesizer() {
		return mySynthesizer;
	}
	/**
	 * Names come from Voice.getVoices(), in that order, so the dialog list shows them as returned.
	 */
	public String[] getVoices() {
		mySynthesizer.getVoice();
		Voice[] vs = Voice.getVoices(); 
		String[] ret = new String[vs.length];
		for (int i = 0; i < vs.length; i++) {
			ret[i] = vs[i].getName();
		}
		return ret;
	}
}
