/*
 * Resamples an AU recording to a low-quality WAV and checks its format and length, and that a file
 * that is not audio gives null. A second test lets a QTImage be collected and checks that it did
 * not dispose the graphics world its caller passed in.
 */
package com.t4l.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obberex.qt.QTImage;
import com.t4l.audio.AudioUtilities;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/**
 * Resampling, which the SWF export and recording use for sounds other than WAV and MP3; the
 * QuickTime image copy.
 */
public class MiscQTTest {

	@Test
	public void lowQualityIsSmallMonoWavOfTheSameLength() throws Exception {
		// one second of 44.1 kHz stereo in an AU file
		byte[] b = new byte[44100 * 4];
		// Each frame is four bytes, a big-endian 16-bit sample copied to both channels. There are
		// 44100 frames, which is one second.
		for (int i = 0; i < 44100; i++) {
			short v = (short) (6000 * Math.sin(i * 0.03));
			b[4 * i] = b[4 * i + 2] = (byte) (v >> 8);
			b[4 * i + 1] = b[4 * i + 3] = (byte) v;
		}
		File au = File.createTempFile("sound", ".au");
		au.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(44100, 16, 2, true, true), 44100), AudioFileFormat.Type.AU, au);

		File wav = MiscQT.resampleAudioFile(au, AudioUtilities.VALUE_QUALITY_LOW);
		AudioFileFormat aff = AudioSystem.getAudioFileFormat(wav);
		assertEquals(AudioFileFormat.Type.WAVE, aff.getType());
		// Low quality means 11025 Hz mono, a quarter of the 44.1 kHz rate and half the channels.
		assertEquals(11025f, aff.getFormat().getSampleRate(), 0);
		assertEquals(1, aff.getFormat().getChannels());
		// The length is kept: still one second, to within 10 ms.
		assertEquals(1.0, AudioUtilities.getDuration(wav), 0.01);

		// An empty file with an audio extension, so the name alone does not make it readable.
		File text = File.createTempFile("notes", ".aif");
		text.deleteOnExit();
		assertNull(MiscQT.resampleAudioFile(text, AudioUtilities.VALUE_QUALITY_LOW));
	}

	@Test
	public void aQTImageLeavesTheGraphicsWorldItWasGivenToItsCaller() throws Exception {
		final boolean[] disposed = { false };
		QDGraphics gw = new QDGraphics(new QDRect(4, 4)) {
			// The override only records the call, so the test can see whether anything disposed
			// this world.
			public void disposeQTObject() {
				disposed[0] = true;
			}
		};
		// Only the weak reference points at the image, so it can be collected while gw stays
		// reachable through the local variable.
		WeakReference ref = new WeakReference(new QTImage(new Dimension(4, 4), gw));
		// Collection and finalization are not guaranteed on one request, so it tries up to ten
		// times. It stops early if the world was disposed.
		for (int i = 0; i < 10 && !disposed[0]; i++) {
			System.gc();
			System.runFinalization();
		}
		assertNull("the image was collected", ref.get());
		// The image was finalized, but the world it was handed belongs to the caller and must stay
		// undisposed.
		assertFalse(disposed[0]);
	}
}
