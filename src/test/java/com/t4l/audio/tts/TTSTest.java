/*
 * Drives the static TTS speaker end to end: it picks the first voice, speaks a sentence, then
 * polls the temp folder for up to ten seconds (100 tries of 100 ms) for a new WAV whose name
 * starts with espeak, and checks how long it plays.
 */
package com.t4l.audio.tts;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** Text to speech speaks through the speech host (espeak-ng on this machine). */
public class TTSTest {

	@Test
	public void theTalkerSpeaksIntoAWav() throws Exception {
		String[] voices = TTS.getVoices();
		assertTrue(voices.length > 0);
		// One second of slack lets a file whose timestamp is rounded down still count as new.
		long start = System.currentTimeMillis() - 1000;
		TTS.setVoice(voices[0]);
		TTS.setText("This page has a sound.");
		TTS.start();
		File wav = null;
		for (int i = 0; i < 100 && wav == null; i++) {
			Thread.sleep(100);
			File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
			for (int j = 0; j < files.length; j++) {
				File f = files[j];
				if (f.getName().startsWith("espeak") && f.getName().endsWith(".wav") && f.lastModified() >= start && f.length() > 1000)
					wav = f;
			}
		}
		TTS.stop();
		assertTrue("no speech was written", wav != null);
		// a whole sentence lasts about a second
		Thread.sleep(200);
		javax.sound.sampled.AudioFileFormat aff = AudioSystem.getAudioFileFormat(wav);
		assertTrue(aff.getFrameLength() / aff.getFormat().getFrameRate() > 0.5);
	}
}
