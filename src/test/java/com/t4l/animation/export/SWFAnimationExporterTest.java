package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.sound.DefineSound;
import com.t4l.animation.DummyAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

/** An animation exports to a SWF that Transform 3 parses back with its frames and sound. */
public class SWFAnimationExporterTest {

	static int count(Movie m, Class c) {
		int n = 0;
		for (Iterator i = m.getObjects().iterator(); i.hasNext();)
			if (c.isInstance(i.next()))
				n++;
		return n;
	}

	/** The dummy animation, 20 frames of 0.1 s, with a 22050 Hz sound of some seconds from its start. */
	static DummyAnimation withSound(float seconds) throws Exception {
		final AudioTrack track = new AudioTrack();
		track.addAudioEntry(new AudioEntry(com.t4l.audio.AudioUtilitiesTest.writeTone(seconds, 22050, 1)), 0);
		return new DummyAnimation() {
			public int getAudioTrackCount() {
				return 1;
			}

			public AudioTrack getAudioTrack(int i) {
				return track;
			}
		};
	}

	/** Exports the animation to dest and parses it back. */
	static Movie export(DummyAnimation anim, File dest) throws Exception {
		assertNull(new SWFAnimationExporter().exportMovie(anim, null, null, dest, new PreferenceManager("test", new Properties())));
		Movie m = new Movie();
		m.decodeFromFile(dest);
		return m;
	}

	/** The sample count of the movie's one sound. */
	static int soundSamples(Movie m) {
		assertEquals(1, count(m, DefineSound.class));
		for (Iterator i = m.getObjects().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof DefineSound)
				return ((DefineSound) o).getSampleCount();
		}
		return 0;
	}

	@Test
	public void swfParsesBackWithItsFramesAndSound() throws Exception {
		DummyAnimation anim = withSound(0.5f);
		File dest = File.createTempFile("export", ".swf");
		dest.deleteOnExit();
		Movie m = export(anim, dest);
		MovieHeader header = (MovieHeader) m.getObjects().get(0);
		assertEquals(anim.getFrameCount(), header.getFrameCount());
		assertEquals(anim.getFrameCount(), count(m, ShowFrame.class));
		assertEquals(anim.getFrameCount(), count(m, DefineJPEGImage2.class));
		// the frame is the size of the animation, in twips
		assertEquals(anim.getWidth() * 20, header.getFrameSize().getWidth());
		assertEquals(anim.getHeight() * 20, header.getFrameSize().getHeight());
		// each frame of the dummy lasts 10 ticks at 100 a second, whatever the sound's length
		assertEquals(10f, header.getFrameRate(), 0.01f);

		assertEquals(11025, soundSamples(m));
		// the page that shows it
		File html = new File(dest.getParentFile(), dest.getName().replaceAll("\\.swf$", ".html"));
		html.deleteOnExit();
		assertTrue(html.exists());
	}

	@Test
	public void soundLongerThanTheAnimationIsCutWhereTheAnimationEnds() throws Exception {
		File dest = File.createTempFile("export", ".swf");
		dest.deleteOnExit();
		new File(dest.getParentFile(), dest.getName().replaceAll("\\.swf$", ".html")).deleteOnExit();
		// 3 seconds of sound, 2 seconds of animation
		assertEquals(2 * 22050, soundSamples(export(withSound(3f), dest)));
	}
}
