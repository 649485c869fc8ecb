/*
 * Exports animations with QTAnimationExporter and reads the results back, both through the frame
 * importer from MovieUtilities and as a QuickTime Movie. The checks cover the video's size, frame
 * count and total length, colours sampled from three frames, and a destination whose folder is
 * missing. A further check covers how a looping sound and a MIDI file become separate tracks.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.animation.DummyAnimation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilitiesTest;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

import quicktime.std.movies.Movie;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;

/** A movie export runs through the QuickTime code (on the stand-in host) and reads back. */
public class QTAnimationExporterTest {

	/**
	 * Returns the largest difference over the three 8-bit channels in bits 0 to 23 and ignores
	 * alpha; for 0xff0000 against 0xf01010 the channel differences are 16, 16 and 15, so the
	 * result is 16.
	 */
	static int distance(int a, int b) {
		int d = 0;
		for (int s = 0; s < 24; s += 8)
			d = Math.max(d, Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)));
		return d;
	}

	@Test
	public void movieHoldsTheAnimationsFrames() throws Exception {
		DummyAnimation anim = new DummyAnimation();
		File dest = File.createTempFile("export", ".mov");
		dest.deleteOnExit();
		QTAnimationExporter exporter = new QTAnimationExporter();
		assertTrue(java.util.Arrays.asList(exporter.getMovieTypes()).contains("mov"));

		String error = exporter.exportMovie(anim, null, null, dest, new PreferenceManager("test", new Properties()));
		assertNull(error);
		assertTrue(dest.length() > 0);

		// read it back through the movie toolkits, as a movie import does
		FrameImporter importer = MovieUtilities.getFrameImporter(dest);
		assertEquals(new Dimension(320, 240), importer.getDimensions());
		assertEquals(anim.getFrameCount(), importer.getEstimatedFrameCount());
		int total = 0;
		for (int i = 0; i < importer.getEstimatedFrameCount(); i++)
			total += importer.getFrameLength(i);
		// 20 frames of 10/100 s: 2 seconds
		assertEquals(2 * importer.getTimeScale(), total);

		for (int frame : new int[] { 0, 10, 19 }) {
			BufferedImage expected = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			anim.paint(expected.createGraphics(), frame);
			BufferedImage got = importer.getFrame(frame);
			for (int[] p : new int[][] { { 5, 5 }, { 160, 120 }, { 300, 200 } }) {
				int d = distance(expected.getRGB(p[0], p[1]), got.getRGB(p[0], p[1]));
				// The colours need not match exactly: up to 39 per channel is accepted at each
				// sampled point.
				assertTrue("frame " + frame + " at " + p[0] + "," + p[1] + " differs by " + d, d < 40);
			}
		}
	}

	@Test
	public void unwritableDestinationGivesAMessage() throws Exception {
		File dir = File.createTempFile("export", "dir");
		// Deleting the temporary file leaves a path that does not exist, so the destination sits
		// two missing folders deep; the export must fail with a message and create nothing.
		dir.delete();
		File dest = new File(new File(dir, "missing folder"), "movie.avi");
		String error = new QTAnimationExporter().exportMovie(new DummyAnimation(), null, null, dest, new PreferenceManager("test", new Properties()));
		assertTrue(error != null && error.length() > 0);
		assertTrue(!dest.exists());
	}

	@Test
	public void soundsGoIntoTheMovieAtTheirTimesAndLoopsFillTheirDuration() throws Exception {
		final AudioTrack track = new AudioTrack();
		AudioEntry loop = new AudioEntry(AudioUtilitiesTest.writeTone(0.25f, 22050, 1));
		loop.setLooping(true);
		track.addAudioEntry(loop, 0.25);
		// On its own the tone lasts 0.25 s; setting the duration stretches the looping entry to
		// three times that.
		loop.setDuration(0.75);
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		// A single note-on at tick 480, one beat in at 480 ticks per quarter note, is all the
		// sequence holds.
		seq.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 480));
		File mid = File.createTempFile("music", ".mid");
		mid.deleteOnExit();
		MidiSystem.write(seq, 0, mid);
		// The MIDI entry starts at 1.5 s, after the looping sound ends at 0.25 + 0.75 = 1.0 s.
		track.addAudioEntry(new AudioEntry(mid), 1.5);
		DummyAnimation anim = new DummyAnimation() {
			public int getAudioTrackCount() {
				return 1;
			}

			public AudioTrack getAudioTrack(int i) {
				return track;
			}
		};
		File dest = File.createTempFile("export", ".mov");
		dest.deleteOnExit();
		assertNull(new QTAnimationExporter().exportMovie(anim, null, null, dest, new PreferenceManager("test", new Properties())));

		Movie movie = MiscQT.readMovie(dest);
		int video = 0, sound = 0, music = 0;
		// QuickTime numbers tracks from 1, so the loop runs up to getTrackCount inclusive.
		for (int i = 1; i <= movie.getTrackCount(); i++) {
			Object m = movie.getTrack(i).getMedia();
			if (m instanceof VideoMedia) video++;
			if (m instanceof SoundMedia) sound++;
			if (m instanceof MusicMedia) music++;
		}
		// the 0.25 s sound repeats three times to fill 0.75 s; the MIDI goes into a music track
		assertEquals(1, video);
		assertEquals(3, sound);
		assertEquals(1, music);

		AudioTrack[] tracks = MovieUtilities.getFrameImporter(dest).getAudioTracks();
		assertEquals(3, tracks.length);
		for (int i = 0; i < 3; i++) {
			// Each repeat of the tone comes back as its own audio track, starting at 0.25, 0.5 and
			// 0.75 s and lasting 0.25 s, within 0.01 s.
			assertEquals(0.25 + 0.25 * i, tracks[i].getAudioEntry(0).getStartTime(), 0.01);
			assertEquals(0.25, tracks[i].getAudioEntry(0).getNaturalDuration(), 0.01);
		}
	}
}
