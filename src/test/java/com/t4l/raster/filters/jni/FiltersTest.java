package com.t4l.raster.filters.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** The native drop shadow of libFilters. */
public class FiltersTest {

	/** 80x80, transparent but for an opaque white square from (10,10) to (39,39). */
	private static BufferedImage square() {
		BufferedImage bi = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(10, 10, 30, 30);
		g.dispose();
		return bi;
	}

	@Test
	public void theShadowDarkensBelowAndRightOfAnOpaqueShape() {
		// Only this test checks that the native library loaded; the other tests assume it.
		assertTrue(Filters.isLoaded());
		BufferedImage bi = square();
		Filters.shadow(bi, 9, 100);
		// right of and below the square: black shadow, full where the blur is all square
		assertEquals(0xff000000, bi.getRGB(40, 30));
		assertEquals(0xff000000, bi.getRGB(30, 40));
		// (44,44) is off the corner, so it is only partly covered: some alpha, color still black.
		assertTrue((bi.getRGB(44, 44) >>> 24) > 0);
		assertEquals(0, bi.getRGB(44, 44) & 0xffffff);
		// above and left of it nothing changes; the shape itself stays as it was
		assertEquals(0, bi.getRGB(30, 8));
		assertEquals(0, bi.getRGB(8, 30));
		assertEquals(0, bi.getRGB(5, 5));
		assertEquals(0xffffffff, bi.getRGB(25, 25));
		assertEquals(0xffffffff, bi.getRGB(39, 39));
	}

	@Test
	public void theBrightnessIsTheOpacityOfTheShadow() {
		BufferedImage bi = square();
		Filters.shadow(bi, 9, 50);
		int alpha = bi.getRGB(40, 30) >>> 24;
		// 50 gives half of 255, which is 127.5, so 126 to 128 allows for rounding either way.
		assertTrue("alpha " + alpha, alpha >= 126 && alpha <= 128);
	}

	@Test
	public void aTransparentImageStaysTransparentAndOnlyWidthTimesHeightPixelsAreTouched() {
		// 5 marked ints past width times height; shadow must leave them as they are.
		int[] rgbs = new int[60 * 40 + 5];
		Arrays.fill(rgbs, 60 * 40, rgbs.length, 0xff123456);
		Filters.shadow(rgbs, 60, 40, 39, 100);
		for (int i = 0; i < 60 * 40; i++)
			assertEquals(0, rgbs[i]);
		for (int i = 60 * 40; i < rgbs.length; i++)
			assertEquals(0xff123456, rgbs[i]);
	}
}
