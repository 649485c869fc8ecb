/*
 * Checks AudioEntry and AudioUtilities against sounds built on the spot: a WAV tone from
 * writeTone, a synthetic MP3 frame sequence and a one-note MIDI file for durations. It also covers
 * a file with no sound that must be refused, playback timing, and clip edits that work on a copy
 * while restore brings back the source file. writeTone is public because the export tests build
 * their sounds with it too.
 */
package com.t4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** What the page sound and the sound timeline rest on: reading, playing and cutting sounds. */
public class AudioUtilitiesTest {

	/** A WAV of a tone, 16-bit. */
	public static File writeTone(float seconds, float rate, int channels) throws Exception {
		// frames counts samples per channel, so 1.5 s at 22050 Hz truncates to 33075, and the
		// array holds 2 bytes for each channel of each frame.
		int frames = (int) (seconds * rate);
		byte[] b = new byte[frames * 2 * channels];
		for (int i = 0; i < frames; i++) {
			// A sine of amplitude 8000 stays well inside the 16-bit range, and each sample is
			// stored low byte first to match the little-endian format declared below.
			short v = (short) (8000 * Math.sin(i * 0.06));
			for (int c = 0; c < channels; c++) {
				b[(i * channels + c) * 2] = (byte) v;
				b[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
			}
		}
		AudioFormat f = new AudioFormat(rate, 16, channels, true, false);
		File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	static File write(String suffix, byte[] b) throws Exception {
		File f = File.createTempFile("sound", suffix);
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	@Test
	public void lengthsOfTheSoundFormats() throws Exception {
		assertEquals(1.5, new AudioEntry(writeTone(1.5f, 22050, 2)).getNaturalDuration(), 0.001);

		// MP3: 100 MPEG-1 layer III frames of 1152 samples at 44.1 kHz, 128 kbit/s, behind an ID3v2 tag
		byte[] mp3 = new byte[10 + 100 * 417];
		mp3[0] = 'I';
		mp3[1] = 'D';
		mp3[2] = '3';
		mp3[3] = 3;
		for (int i = 0; i < 100; i++) {
			int o = 10 + i * 417;
			mp3[o] = (byte) 0xff;
			mp3[o + 1] = (byte) 0xfb;
			mp3[o + 2] = (byte) 0x90;
			mp3[o + 3] = (byte) 0x44;
		}
		// The expected length is 100 times 1152 divided by 44100, about 2.612 s, with a tolerance
		// of 0.001 s.
		assertEquals(100 * 1152 / 44100.0, AudioUtilities.getDuration(write(".mp3", mp3)), 0.001);

		// MIDI: one note, 2 beats at 120 bpm = 1 s
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track t = seq.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		// The note-off and the end-of-track meta event (type 0x2F) both sit at tick 960, so the
		// sequence ends exactly there; no tempo event is added.
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 960));
		t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 960));
		File mid = File.createTempFile("music", ".mid");
		mid.deleteOnExit();
		MidiSystem.write(seq, 0, mid);
		AudioEntry music = new AudioEntry(mid);
		assertEquals(1.0, music.getNaturalDuration(), 0.01);
		assertEquals("music", music.getDataType());
	}

	@Test(expected = java.io.UnsupportedEncodingException.class)
	public void aFileThatIsNoSoundIsRefused() throws Exception {
		// The .wav suffix is not enough: content that is not audio makes the constructor throw
		// UnsupportedEncodingException.
		new AudioEntry(write(".wav", "not a sound at all".getBytes()));
	}

	@Test
	public void playingReturnsWithinTheSoundsLength() throws Exception {
		AudioEntry e = new AudioEntry(writeTone(0.3f, 22050, 1));
		long start = System.currentTimeMillis();
		e.play(true, start);
		e.stop();
		// without an audio device nothing is heard and it returns at once; with one, after 0.3 s
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void cutAndCropShortenACopyAndRestoreReturnsTheOriginal() throws Exception {
		File f = writeTone(2, 22050, 1);
		AudioEntry e = new AudioEntry(f);
		// Clip times are absolute on the timeline, so with the entry starting at 10 s, deleting
		// 10.5 to 11 removes half a second of the 2 s tone and leaves 1.5 s.
		e.setStartTime(10);
		assertTrue(e.deleteClip(10.5, 11));
		assertEquals(1.5, e.getNaturalDuration(), 0.001);
		// The edit goes into a new file, while the original still measures 2 s.
		assertFalse(f.equals(e.getFile()));
		assertEquals(2.0, AudioUtilities.getDuration(f), 0.001);

		assertTrue(e.copyClip(10, 10.25));
		// Copying 10 to 10.25 and pasting it at the start adds 0.25 s, so 1.5 becomes 1.75.
		assertTrue(e.pasteClip(10));
		assertEquals(1.75, e.getNaturalDuration(), 0.001);

		e.restore();
		assertEquals(f, e.getFile());
		assertEquals(2.0, e.getNaturalDuration(), 0.001);
	}
}
