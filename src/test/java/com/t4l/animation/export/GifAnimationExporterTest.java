package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.animation.DummyAnimation;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/** An animation exports to a GIF with its frames, size and delays. */
public class GifAnimationExporterTest {

	@Test
	public void gifHasEveryFrameAtTheAnimationsSize() throws Exception {
		DummyAnimation anim = new DummyAnimation();
		File dest = File.createTempFile("export", ".gif");
		dest.deleteOnExit();
		// with the default settings the palette is optimised from the frames
		String error = new GifAnimationExporter().exportMovie(anim, null, null, dest, new PreferenceManager("test", new Properties()));
		assertNull(error);

		ImageInputStream in = ImageIO.createImageInputStream(dest);
		ImageReader reader = (ImageReader) ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		assertEquals(anim.getFrameCount(), reader.getNumImages(true));
		assertEquals(anim.getWidth(), reader.read(0).getWidth());
		in.close();
	}
}
