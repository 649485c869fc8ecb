package com.t4l.talker;

import com.t4l.audio.tts.MacCocoaTalker;
import com.t4l.audio.tts.WinTalker;

/**
 * This is the starting point for speech synthesis. It picks the talker class
 * for the current platform and passes all calls on to it.
 */
public class Talker
implements TalkerInterface {
	/**
	 * A Mac is detected by the presence of the mrj.version property.
	 */
	public static final boolean usingMac = (System.getProperties().getProperty("mrj.version")!=null);
	/**
	 * Windows is checked first in the constructor, so it wins if both flags are true.
	 */
	public static final boolean usingWindows = (System.getProperties().getProperty("os.name").indexOf("Windows")!=-1);
	TalkerInterface talker;

	/**
	 * Every platform but Windows uses the Cocoa talker (elsewhere than on a Mac its synthesizer
	 * speaks through espeak-ng); Mac13xTalker is never chosen here.
	 */
	public Talker() {
		if (usingWindows) {
			talker = new WinTalker();
		} else {
			talker = new MacCocoaTalker();
		}
	}
	public boolean isInitialized() {
		return talker != null;
	}
	public void dispose() {
		talker.dispose();
	}
	public void start() {
		talker.start();
	}
	public void stop() {
		talker.stop();
	}
	public void pause() {
		talker.pause();
	}
	public float getPitch() {
		return talker.getPitch();
	}
	public void setPitch(float pitch) {
		talker.setPitch(pitch);
	}
	public float getRate() {
		return talker.getRate();
	}
	public void setRate(float rate) {
		talker.setRate(rate);
	}
	public String getText() {
		return talker.getText();
	}
	public void setText(String text) {
		talker.setText(text);
	}
	public String getVoice() {
		return talker.getVoice();
	}
	public void setVoice(String voice) {
		talker.setVoice(voice);
	}
	public float getVolume() {
		return talker.getVolume();
	}
	public void setVolume(float volume) {
		talker.setVolume(volume);
	}
	public String[] getVoices() {
		return talker.getVoices();
	}
}
