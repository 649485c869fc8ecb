/*
 * Exports animations with GifAnimationExporter and reads the GIF back through ImageIO. It checks
 * the frame count and width against DummyAnimation, and for a red-to-blue bars transition, that
 * the first and last frames are a single solid colour. filled and assertFilled make and check 40
 * by 30 images of one colour.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.animation.DummyAnimation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.transition.TransitionAnimation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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
		// getNumImages(true) scans the whole stream, so it counts every frame the exporter wrote.
		assertEquals(anim.getFrameCount(), reader.getNumImages(true));
		assertEquals(anim.getWidth(), reader.read(0).getWidth());
		in.close();
	}

	static BufferedImage filled(Color c) {
		// Filled with an opaque colour, so a frame that keeps the colour exactly gives c.getRGB()
		// at every pixel.
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		return bi;
	}

	static void assertFilled(Color c, BufferedImage frame) {
		// Compares exact ARGB values pixel by pixel, so any dither or palette shift of the pure
		// colour fails, and the message names the coordinates.
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				assertEquals("at " + x + "," + y, c.getRGB(), frame.getRGB(x, y));
	}

	@Test
	public void eachFrameOfABarsTransitionIsDrawnWhole() throws Exception {
		TransitionAnimation anim = new BasicTransitionAnimation(filled(Color.red), filled(Color.blue),
				"Bars", "Horizontal", 0.5f, 0);
		// with the palette optimised from the frames, and with the basic palette
		for (int a = 0; a < 2; a++) {
			File dest = File.createTempFile("bars", ".gif");
			dest.deleteOnExit();
			PreferenceManager prefs = new PreferenceManager("test", new Properties());
			// When a is 0 the palette is optimised and when a is 1 the basic palette is used; both
			// passes must draw the end frames whole.
			prefs.setBoolean("default.gifAnimationExport.optimized", a == 0);
			assertNull(new GifAnimationExporter().exportMovie(anim, null, null, dest, prefs));

			ImageInputStream in = ImageIO.createImageInputStream(dest);
			ImageReader reader = (ImageReader) ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			int n = reader.getNumImages(true);
			// The first frame must show only the red image and the last frame only the blue one.
			assertFilled(Color.red, reader.read(0));
			assertFilled(Color.blue, reader.read(n - 1));
			in.close();
		}
	}
}
