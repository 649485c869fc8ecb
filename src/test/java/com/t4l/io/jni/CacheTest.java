/*
 * Tests the native Cache round trip: an int ARGB image written with cache and read back with
 * uncache gives identical pixels. The array form of the calls returns status codes. Pixels are
 * reached through the raster's int buffer, so filling the array fills the image itself.
 */
package com.t4l.io.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The native image cache of libCache. */
public class CacheTest {

	/**
	 * Only works for images backed by a DataBufferInt, such as TYPE_INT_ARGB.
	 */
	private static int[] pixels(BufferedImage bi) {
		return ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
	}

	@Test
	public void anImageCachedAndUncachedComesBackEqual() throws Exception {
		BufferedImage bi = new BufferedImage(37, 23, BufferedImage.TYPE_INT_ARGB);
		int[] p = pixels(bi);
		for (int i = 0; i < p.length; i++)
			p[i] = i * 0x01020305 ^ 0x80000000;
		File f = File.createTempFile("cache", ".tmp");
		f.deleteOnExit();
		Cache.cache(f, bi);

		BufferedImage back = new BufferedImage(37, 23, BufferedImage.TYPE_INT_ARGB);
		Cache.uncache(f, back);
		assertArrayEquals(p, pixels(back));
	}

	@Test
	public void uncacheFillsOnlyAnImageOfTheCachedSize() throws Exception {
		int[] data = { 1, 2, 3, 4, 5, 6 };
		File f = File.createTempFile("cache", ".tmp");
		f.deleteOnExit();
		assertEquals(0, Cache.cache(f.getAbsolutePath(), data, 3, 2));

		int[] longer = new int[8];
		Arrays.fill(longer, -1);
		// A longer array is accepted when the dimensions match, and only width times height
		// entries, here 3 by 2 = 6, are written, so the last two keep -1.
		assertEquals(0, Cache.uncache(f.getAbsolutePath(), longer, 3, 2));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, -1, -1 }, longer);

		int[] other = new int[6];
		// Swapped dimensions, 2 by 3, have the same pixel count but return -2 and leave the array
		// as it was, so the stored width and height must match.
		assertEquals(-2, Cache.uncache(f.getAbsolutePath(), other, 2, 3));
		assertArrayEquals(new int[6], other);
		// A file that does not exist returns -1.
		assertEquals(-1, Cache.uncache(new File(f.getPath() + ".none").getAbsolutePath(), other, 3, 2));
	}
}
