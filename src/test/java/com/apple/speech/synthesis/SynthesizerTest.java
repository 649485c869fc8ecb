/*
 * Drives Synthesizer with the jdirect.speech.wavdir property set, so each utterance is written
 * into a new temporary directory. The tests check the settings, the order of listener events and
 * the size of the WAV files. doneLatch turns the done event into a latch that the tests await with
 * a timeout rather than assuming speakText has finished.
 */
package com.apple.speech.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Synthesizer on the speech host, speaking to WAV files (no sound device needed). */
public class SynthesizerTest {

	/** Sends speech to a new directory and returns it. */
	private static File newWavDir() throws Exception {
		File dir = Files.createTempDirectory("speech").toFile();
		// Set before each Synthesizer in these tests is made, and every test makes its own
		// directory, so one test's files never show up in another test's file count.
		System.setProperty("jdirect.speech.wavdir", dir.getPath());
		return dir;
	}

	private static CountDownLatch doneLatch(Synthesizer s) {
		final CountDownLatch done = new CountDownLatch(1);
		s.addDoneEventListener(new DoneEventListener() {
			public void handleDoneEvent(DoneEvent e) {
				done.countDown();
			}
		});
		return done;
	}

	@Test
	public void speaksWithRatePitchAndVolumeAndReportsEvents() throws Exception {
		File dir = newWavDir();
		Synthesizer s = new Synthesizer();
		// The rate keeps its whole part in the upper 16 bits, so 220 << 16 is 14417920, and the
		// getter must return that exact value.
		s.setRate(220 << 16);
		s.setPitch(3000000);
		s.setVolume(0x8000);
		assertEquals(220 << 16, s.getRate());
		assertEquals(3000000, s.getPitch());
		assertEquals(0x8000, s.getVolume());

		final Vector events = new Vector();
		s.addStartEventListener(new StartEventListener() {
			public void handleStartEvent(StartEvent e) {
				events.add("start");
			}
		});
		s.addWordEventListener(new WordEventListener() {
			public void handleWordEvent(WordEvent e) {
				events.add("word " + e.getWordPosition() + "," + e.getWordLength());
			}
		});
		s.addSyncEventListener(new SyncEventListener() {
			public void handleSyncEvent(SyncEvent e) {
				events.add("sync " + e.getSyncMessage());
			}
		});
		CountDownLatch done = doneLatch(s);
		s.speakText("Hello [[sync 0x41424344]]big world");
		assertTrue("no done event", done.await(30, TimeUnit.SECONDS));
		// Positions count the characters of the embedded command: "Hello " takes 6, "[[sync
		// 0x41424344]]" takes 19, so "big" is at 25 with length 3 and "world" at 29 with length 5;
		// the command itself is reported only as the sync event.
		assertEquals("[start, word 0,5, sync ABCD, word 25,3, word 29,5]", events.toString());
		assertEquals(1, dir.listFiles().length);
		assertTrue(dir.listFiles()[0].length() > 10000);
	}

	@Test
	public void theRateSetsTheLengthOfTheSpeech() throws Exception {
		long[] size = new long[2];
		int[] rates = { 100, 350 };
		for (int i = 0; i < 2; i++) {
			File dir = newWavDir();
			Synthesizer s = new Synthesizer();
			s.setRate(rates[i] << 16);
			CountDownLatch done = doneLatch(s);
			s.speakText("The quick brown fox jumps over the lazy dog.");
			assertTrue(done.await(30, TimeUnit.SECONDS));
			size[i] = dir.listFiles()[0].length();
		}
		// The two rates differ by a factor of 3.5, and the test asks only that the slower speech
		// make more than twice as many bytes, which leaves a margin.
		assertTrue(size[0] + " vs " + size[1], size[0] > 2 * size[1]);
	}

	@Test
	public void stoppedSpeechReportsStopButNeverDone() throws Exception {
		newWavDir();
		Synthesizer s = new Synthesizer();
		final Vector stops = new Vector();
		s.addStopEventListener(new StopEventListener() {
			public void handleStopEvent(StopEvent e) {
				stops.add(new Integer(e.getStopType()));
			}
		});
		CountDownLatch done = doneLatch(s);
		s.speakText("A long sentence that is stopped at once, before its first word is spoken.");
		s.stopSpeech();
		// Two seconds with no done event show that stopping suppresses it; exactly one stop, of
		// type 0, must be recorded.
		assertFalse(done.await(2, TimeUnit.SECONDS));
		assertEquals("[0]", stops.toString());
	}
}
