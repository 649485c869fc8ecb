/*
 * Speaks text through the JChantTTS synthesizer behind the TalkerInterface. init creates the
 * synthesizer, sets its licence properties and records the API of the first engine, and methods
 * that need the synthesizer call init when it is null. Volume, rate and pitch are converted
 * between the interface's float scales and the synthesizer's integer properties. Pitch is skipped
 * when the recorded API value is 7. Text is kept locally and passed on only when start begins
 * playback.
 */
package com.t4l.audio.tts;

import com.speechkit.JChantTTS;
import com.speechkit.JChantTTSEngine;
import com.speechkit.JChantTTSEvents;
import com.t4l.io.MiscIO;
import com.t4l.talker.TalkerInterface;

import java.util.Vector;

import javax.swing.JFrame;

public class WinTalker extends JFrame implements TalkerInterface, JChantTTSEvents {
	private JChantTTS mySynthesizer;
	/**
	 * API of the first engine, read in init. The value 7 turns pitch reads, pitch writes and the
	 * pitch restore in setVoice into no-ops.
	 */
	private int APIval;
	private String text,voice;
	private float volume,pitch,rate;

	
	public WinTalker() {
		init();
	}
	private void init() {
		mySynthesizer = new JChantTTS(false);
		
		String lic = "YOUR_LICENSE_ID";
		mySynthesizer.setStringProperty(10,lic);
		String key = "YOUR_LICENSE_KEY";
		mySynthesizer.setStringProperty(19,key);
		JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(0);
		APIval = engine.getAPI();
	}
	
	public void dispose() {
		if (mySynthesizer != null) {
			try {mySynthesizer.finalize();} catch (Exception e){}
		}
	}
	
	public void start() {
		// start recreates the synthesizer when there is none, whereas stop and pause simply return
		// in that case.
		if (mySynthesizer==null)init();
		String ttsString = getText();
		ttsString=MiscIO.replaceText(ttsString,"\"","");  //remove quote marks from the spoken text
		mySynthesizer.startPlayback(ttsString);
	}

	public void stop() {
		if (mySynthesizer==null)return;
		mySynthesizer.stopPlayback();
	}

	public void pause() {
		if (mySynthesizer==null)return;
		mySynthesizer.pausePlayback();
	}
	
	public String getText() {	
		return text;
	}

	public void setText(String text) {
		this.text=text;		
	}

	public String getVoice() {
		if (mySynthesizer==null)init();
		// The voice is read back from the synthesizer each time, so the field holds the
		// synthesizer's current setting rather than the last value given to setVoice.
		voice=mySynthesizer.getStringProperty(5);
		return voice;
	}

	public void setVoice(String voice) {
		if (mySynthesizer==null)init();
		// A null voice leaves both the field and the synthesizer unchanged.
		if (voice!=null) {
			this.voice=voice;
			int vol=(int)mySynthesizer.getNumberProperty(36);
			int r=(int)mySynthesizer.getNumberProperty(31);
			// Pitch is read only when the API supports it, which matches the guarded write below.
			int p=(APIval==7)?0:(int)mySynthesizer.getNumberProperty(21);
			mySynthesizer.setStringProperty(5,voice);			
			// Volume, rate and pitch are sent again after the voice changes so the current values
			// apply to the new voice.
			mySynthesizer.setNumberProperty(36,vol);
			mySynthesizer.setNumberProperty(31,r);
			if (APIval!=7) mySynthesizer.setNumberProperty(21,p);			
		}
	}

	public float getVolume() {
		if (mySynthesizer==null)init();
		// The integer volume is divided by 100, so 80 reads as 0.8; this is the inverse of
		// setVolume.
		volume=(float)mySynthesizer.getNumberProperty(36)*.01f;		
		return volume;
	}

	public void setVolume(float volume) {
		if (mySynthesizer==null) init();
		this.volume=volume;
		// The scaled value is truncated toward zero, so 0.555 is sent as 55.
		int v=(int)(volume*100.0f);
		mySynthesizer.setNumberProperty(36,v);				
	}

	public float getPitch() {
		if (mySynthesizer==null)init();
		if (APIval==7) {			
			return -1; 
		}
		pitch=(float)mySynthesizer.getNumberProperty(21)*1.5300813e-05f;				
		return pitch;
	}

	public void setPitch(float pitch) {
		if (mySynthesizer==null)init();
		if (APIval==7)return; 
		this.pitch=pitch;
		// The scaled pitch is truncated, so 0.5 is sent as 32678.
		int v=(int)(pitch*65356f);
		mySynthesizer.setNumberProperty(21,v);	
	}

	public float getRate() {
		if (mySynthesizer==null)init();
		// An integer rate r reads as 0.05r + 0.5, so 10 reads as 1.0 and -10 reads as 0.
		rate=((float)(mySynthesizer.getNumberProperty(31)*.05f))+.5f;		
		return rate;
	}

	public void setRate(float rate) {
		if (mySynthesizer==null) init();
		this.rate=rate;
		// Inverse of getRate: 1.0 is sent as 10 and 0.5 as 0. The float product is truncated
		// before 10 is subtracted.
		int v=((int)(rate*20f))-10;		
		mySynthesizer.setNumberProperty(31,v);		
	}

	
	/**
	 * Event callback required by JChantTTSEvents; all events are ignored.
	 */
	public void hasEvent(Object event, Object data) {
		
	}
	
	public String[] getVoices() {
		if (mySynthesizer==null)init();
		Vector vEngines = new Vector();
		// Each engine reported by the synthesizer is asked for its name in index order, and those
		// names form the returned voice list.
		int numberOfEngines = mySynthesizer.getResourceCount(18, 0);		
		for (int i = 0; i < numberOfEngines; i++) {
			JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(i);
			vEngines.add(engine.getEngine());
		}
		return (String[])vEngines.toArray(new String[vEngines.size()]);
		
	}
	
}
