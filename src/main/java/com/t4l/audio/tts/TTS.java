/*
 * Static front end to one shared Talker, created lazily by whichever method is called first. Every
 * accessor calls initialize when no talker exists. If there is still none, it does nothing, or
 * returns -1, an empty string or an empty array. A construction failure sets failed, so
 * construction is not retried. A talker that reports it is not initialized is dropped, so the next
 * call tries again.
 */
package com.t4l.audio.tts;

import com.t4l.talker.Talker;

public class TTS {
	static Talker talker;

	/**
	 * Set when construction throws. After that, initialize returns at once on every later call.
	 */
	static boolean failed = false;

	public static void initialize() {
		if(failed)return;
		try {
			talker = new Talker();
		} catch (Exception e) {
			failed = true;
			throw new IllegalArgumentException("Error trying to initialize Text to Speech on this system.");
		}
		// Leaving talker null here means the next call retries construction, unlike the exception
		// case above.
		if (!talker.isInitialized()) {
			talker = null;
		}

	}

	/**
	 * Like every other accessor, this first tries to create the talker when none exists.
	 */
	public static void dispose() {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.dispose();
		}
	}

	public static void start() {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.start();
		}
	}

	public static void stop() {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.stop();
		}
	}

	public static void pause() {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.pause();
		}
	}

	public static float getPitch() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return -1;
		return talker.getPitch();
	}

	public static void setPitch(float pitch) {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.setPitch(pitch);
		}
	}

	public static float getRate() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return -1;
		return talker.getRate();
	}

	public static void setRate(float rate) {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.setRate(rate);
		}
	}

	public static String getText() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return "";
		return talker.getText();
	}

	public static void setText(String text) {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.setText(text);
		}
	}

	public static String getVoice() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return "";
		return talker.getVoice();
	}

	public static void setVoice(String voice) {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.setVoice(voice);
		}
	}

	public static float getVolume() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return -1;
		return talker.getVolume();
	}

	public static void setVolume(float volume) {
		if (talker == null) {
			initialize();
		}
		if (talker != null) {
			talker.setVolume(volume);
		}
	}

	public static String[] getVoices() {
		if (talker == null) {
			initialize();
		}
		if(talker==null)return new String[0];
		return talker.getVoices();
	}
}
