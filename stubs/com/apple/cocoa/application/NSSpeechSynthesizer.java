/*
 * Stand-in for com.apple.cocoa.application.NSSpeechSynthesizer of the Cocoa-Java bridge
 * (Mac OS X up to 10.4, not served anywhere): a speech host. Only the members the project calls.
 * The text is handed to the espeak-ng program where it is installed: espeak-ng writes the speech
 * to a temporary WAV file (espeak*.wav in java.io.tmpdir), which is then played through
 * javax.sound.sampled if the machine has an audio device. Voices are espeak-ng's languages,
 * named "org.espeak-ng.voice.<language>".
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class NSSpeechSynthesizer {
	static final String PREFIX = "org.espeak-ng.voice.";
	private static final String PROGRAM = "espeak-ng";

	private String voice;
	private Process process;
	private Clip clip;
	private Thread speaker;

	public NSSpeechSynthesizer() {
	}

	/** A voice identifier from availableVoices(); null keeps espeak-ng's default voice. */
	public boolean setVoice(String voiceIdentifier) {
		if (voiceIdentifier == null) {
			voice = null;
			return true;
		}
		if (!voiceIdentifier.startsWith(PREFIX))
			return false;
		voice = voiceIdentifier.substring(PREFIX.length());
		return true;
	}

	/**
	 * Starts speaking and returns at once.
	 *
	 * @return false if there is no text or espeak-ng cannot be run.
	 */
	public synchronized boolean startSpeakingString(String text) {
		stopSpeaking();
		if (text == null || text.length() == 0)
			return false;
		final File wav;
		try {
			wav = File.createTempFile("espeak", ".wav");
			wav.deleteOnExit();
			List cmd = new ArrayList();
			cmd.add(PROGRAM);
			if (voice != null) {
				cmd.add("-v");
				cmd.add(voice);
			}
			cmd.add("-w");
			cmd.add(wav.getAbsolutePath());
			cmd.add("--");
			cmd.add(text);
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			process.getOutputStream().close();
		} catch (Exception e) {
			System.err.println("NSSpeechSynthesizer: espeak-ng could not be run (" + e.getMessage() + ").");
			return false;
		}
		final Process p = process;
		speaker = new Thread("espeak-ng") {
			public void run() {
				try {
					p.getInputStream().transferTo(System.err);
					// Nothing is heard until espeak-ng has finished writing the whole file,
					// whereas Cocoa starts speaking as the speech is produced.
					if (p.waitFor() != 0 || isInterrupted())
						return;
					AudioInputStream in = AudioSystem.getAudioInputStream(wav);
					Clip c = AudioSystem.getClip();
					synchronized (NSSpeechSynthesizer.this) {
						if (speaker != this)
							return;
						clip = c;
					}
					c.open(in);
					c.start();
				} catch (Exception e) {
					// no audio device: the speech stays in the WAV file
				}
			}
		};
		speaker.start();
		return true;
	}

	public synchronized void stopSpeaking() {
		if (speaker != null)
			speaker.interrupt();
		speaker = null;
		if (process != null)
			process.destroy();
		process = null;
		if (clip != null) {
			clip.stop();
			clip.close();
		}
		clip = null;
	}

	/** The languages espeak-ng speaks, or none if it is not installed. */
	public static NSArray availableVoices() {
		List voices = new ArrayList();
		try {
			Process p = new ProcessBuilder(new String[] { PROGRAM, "--voices" }).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = r.readLine(); // the column titles
			while ((line = r.readLine()) != null) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length > 1 && cols[1].indexOf('.') == -1)
					voices.add(PREFIX + cols[1]);
			}
			p.waitFor();
		} catch (Exception e) {
			System.err.println("NSSpeechSynthesizer: espeak-ng could not be run (" + e.getMessage() + ").");
		}
		return new NSArray(voices.toArray());
	}
}
