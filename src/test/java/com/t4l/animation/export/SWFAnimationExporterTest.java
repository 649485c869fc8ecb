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
		// Counts the parsed objects of one class, subclasses included.
		for (Iterator i = m.getObjects().iterator(); i.hasNext();)
			if (c.isInstance(i.next()))
				n++;
		return n;
	}

	@Test
	public void swfParsesBackWithItsFramesAndSound() throws Exception {
		File wav = com.t4l.audio.AudioUtilitiesTest.writeTone(0.5f, 22050, 1);
		final AudioTrack track = new AudioTrack();
		track.addAudioEntry(new AudioEntry(wav), 0);
		DummyAnimation anim = new DummyAnimation() {
			public int getAudioTrackCount() {
				return 1;
			}

			public AudioTrack getAudioTrack(int i) {
				return track;
			}
		};
		File dest = File.createTempFile("export", ".swf");
		dest.deleteOnExit();
		assertNull(new SWFAnimationExporter().exportMovie(anim, null, null, dest, new PreferenceManager("test", new Properties())));

		Movie m = new Movie();
		m.decodeFromFile(dest);
		// The header is the first object parsed.
		MovieHeader header = (MovieHeader) m.getObjects().get(0);
		assertEquals(anim.getFrameCount(), header.getFrameCount());
		assertEquals(anim.getFrameCount(), count(m, ShowFrame.class));
		assertEquals(anim.getFrameCount(), count(m, DefineJPEGImage2.class));
		// the frame is the size of the animation, in twips
		assertEquals(anim.getWidth() * 20, header.getFrameSize().getWidth());
		assertEquals(anim.getHeight() * 20, header.getFrameSize().getHeight());
		// each frame of the dummy lasts 10 ticks at 100 a second, whatever the sound's length
		assertEquals(10f, header.getFrameRate(), 0.01f);

		// One sound, 0.5 s at 22050 Hz: 11025 samples.
		assertEquals(1, count(m, DefineSound.class));
		for (Iterator i = m.getObjects().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof DefineSound)
				assertEquals(11025, ((DefineSound) o).getSampleCount());
		}
		// the page that shows it
		File html = new File(dest.getParentFile(), dest.getName().replaceAll("\\.swf$", ".html"));
		html.deleteOnExit();
		assertTrue(html.exists());
	}
}
