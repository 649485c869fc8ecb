/*
 * Writes GIFs with the Gif encoder and reads them back through ImageIO's GIF reader or the
 * program's movie importer, checking frame count, size, pixels, delays and transparency. A
 * ColorReducer builds one palette from all frames before Gif encodes them. A separate test runs a
 * many-colour image through SuperGifImageToolkit and bounds its mean error.
 */
package com.t4l.gif;

import static org.junit.Assert.assertEquals;

import com.t4l.awt.ColorReducer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;

public class GifTest {

	/** A frame of stripes of a few colors, with a transparent corner. */
	static BufferedImage frame(int w, int h, int shift) {
		int[] colors = new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff123456 };
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, x < 3 && y < 3 ? 0 : colors[(x / 4 + y / 3 + shift) % colors.length]);
		return bi;
	}

	@Test
	public void framesReadBackWithTheirCountSizePixelsAndDelays() throws Exception {
		BufferedImage[] frames = new BufferedImage[] { frame(300, 70, 0), frame(300, 70, 1), frame(300, 70, 2) };
		ColorReducer reducer = new ColorReducer();
		for (int a = 0; a < frames.length; a++)
			reducer.addImage(frames[a]);
		// The palette is reduced once over every frame, so all frames share one colour model.
		reducer.reduceTo(256);
		IndexColorModel cm = reducer.getIndexColorModel(true);
		Gif gif = new Gif(cm, frames.length);
		gif.setLogicalDisplay(new Dimension(300, 70), -1);
		for (int a = 0; a < frames.length; a++)
			gif.addFrame(frames[a], false);
		gif.setLoopCount(0);
		for (int a = 0; a < frames.length; a++)
			gif.getFrameAt(a).setDelay(10 * (a + 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);

		ImageReader r = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
		// Passing true makes the reader scan the whole stream to count the frames.
		assertEquals(3, r.getNumImages(true));
		for (int a = 0; a < frames.length; a++) {
			BufferedImage back = r.read(a);
			assertEquals(300, back.getWidth());
			assertEquals(70, back.getHeight());
			for (int y = 0; y < 70; y++)
				for (int x = 0; x < 300; x++) {
					int p = frames[a].getRGB(x, y);
					int q = back.getRGB(x, y);
					// Transparent pixels are compared only by alpha, since their colour channels
					// need not match; opaque pixels must match exactly.
					if (p >>> 24 == 0)
						assertEquals(0, q >>> 24);
					else
						assertEquals(p, q);
				}
			IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(a).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// Delays set as 10, 20 and 30 must appear unchanged in each frame's graphic control
			// extension.
			assertEquals(String.valueOf(10 * (a + 1)), gce.getAttribute("delayTime"));
		}
	}

	@Test
	public void manyColorsAreReducedToAPaletteThatReadsBack() throws Exception {
		// more colors than a GIF holds, and enough pixels to refill the code table
		BufferedImage bi = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				bi.setRGB(x, y, (x * 255 / 199) << 16 | (y * 255 / 149) << 8 | ((x * y) & 0xff));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.t4l.image.SuperGifImageToolkit.write(bi, out);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(200, back.getWidth());
		long error = 0;
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++) {
				int p = bi.getRGB(x, y), q = back.getRGB(x, y);
				for (int s = 0; s <= 16; s += 8)
					error += Math.abs(((p >> s) & 0xff) - ((q >> s) & 0xff));
			}
		// The sum runs over 30000 pixels times three channels, so the mean is a per-channel
		// difference out of 255.
		double mean = error / (200.0 * 150 * 3);
		org.junit.Assert.assertTrue("mean error " + mean, mean < 20);
	}

	@Test
	public void anAnimatedGifIsReadAsMovieFrames() throws Exception {
		assertEquals(GifMovieToolkit.class, new GifMovieToolkit().getClass()); // loaded by name below
		BufferedImage[] frames = new BufferedImage[] { frame(40, 30, 0), frame(40, 30, 3) };
		ColorReducer reducer = new ColorReducer();
		reducer.addImage(frames[0]);
		reducer.addImage(frames[1]);
		Gif gif = new Gif(reducer.getIndexColorModel(true), 2);
		gif.addFrame(frames[0], false).setDelay(20);
		gif.addFrame(frames[1], false).setDelay(50);
		// getFrameImporter works from a file, so the animation is written to a temporary one.
		java.io.File f = java.io.File.createTempFile("anim", ".gif");
		f.deleteOnExit();
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		gif.encode(out);
		out.close();

		com.t4l.animation.FrameImporter importer = com.t4l.animation.MovieUtilities.getFrameImporter(f);
		assertEquals(2, importer.getEstimatedFrameCount());
		assertEquals(new Dimension(40, 30), importer.getDimensions());
		assertEquals(50, importer.getFrameLength(1));
		BufferedImage second = importer.getFrame(1);
		assertEquals(frames[1].getRGB(20, 20), second.getRGB(20, 20));
		assertEquals(0, second.getRGB(0, 0) >>> 24);
	}
}
