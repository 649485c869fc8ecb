package com.t4l.talker;

/**
 * This is the interface that all the specialty classes must adhere to.
 * It specifies all the methods that operate on the synthesizer.
 * 
 * @see Talker
 */
public interface TalkerInterface {

	public void dispose();
	public void start();
	public void stop();
	public void pause();
	/**
	 * Pitch, rate and volume are 0.0 - 1.0; a negative result means the setting is unsupported and
	 * the dialog shows no slider.
	 */
	public float getPitch();
	public void setPitch(float pitch);
	public float getRate();
	public void setRate(float rate);
	public String getText();
	public void setText(String text);
	/**
	 * setVoice takes a name as returned by getVoices().
	 */
	public String getVoice();
	public void setVoice(String voice);
	public float getVolume();
	public void setVolume(float volume);
	public String[] getVoices();
}
