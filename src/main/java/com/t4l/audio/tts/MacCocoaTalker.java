/*
 * Speaks text through the Cocoa NSSpeechSynthesizer behind the TalkerInterface. Text and voice are
 * stored, and the voice is applied to the synthesizer straight away. The pitch, rate and volume
 * setters do nothing, and their getters return -1. getVoices must run before setVoice, because it
 * fills the table that maps short display names to the full voice identifiers the synthesizer
 * needs.
 */
package com.t4l.audio.tts;

import com.apple.cocoa.application.NSSpeechSynthesizer;
import com.apple.cocoa.foundation.NSArray;
import com.t4l.talker.TalkerInterface;

import java.util.Hashtable;

import javax.swing.JFrame;

public class MacCocoaTalker extends JFrame implements TalkerInterface {
	private NSSpeechSynthesizer mySynthesizer = null;	
	private String text,voice;
	private float volume,pitch,rate;	
	/**
	 * Maps each display name to its full voice identifier. It is filled by getVoices.
	 */
	Hashtable voicehash=new Hashtable();	

		
	public MacCocoaTalker() {		
		mySynthesizer = new NSSpeechSynthesizer();		
	}

	public void start() {		
		mySynthesizer.startSpeakingString(text);		
	}

	public void stop() {
		mySynthesizer.stopSpeaking();
	}

	public void pause() {		
		mySynthesizer.stopSpeaking();
	}
	
	public float getPitch() {
		return -1f;
	}

	public void setPitch(float pitch) {	}

	public float getRate() {
		return -1f;
	}

	public void setRate(float rate) { }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text=text;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice=voice;
		// An unknown name, or a name looked up before getVoices has run, yields null from the
		// table.
		mySynthesizer.setVoice((String)voicehash.get(voice));		
	}

	public float getVolume() {
		return -1f;
	}

	public void setVolume(float volume) {}

	public String[] getVoices() {		
		NSArray v=NSSpeechSynthesizer.availableVoices();	
		String[] ret=new String[v.count()];
		for (int i=0;i<v.count();i++) {
			String voicestring=v.objectAtIndex(i).toString();			
			// The display name is the text after the last dot, so an identifier x.y.Name gives
			// Name. When there is no dot, lastIndexOf returns -1 and the whole string is kept.
			String display=voicestring.substring(voicestring.lastIndexOf('.')+1);
			voicehash.put(display,voicestring);
			ret[i]=display;			
		}
		return ret;
	}

}
