/*
 * Tests page transitions by rendering two differing pages, a red spot on white and a green spot on
 * black, and comparing transition frames with them pixel by pixel. Every transition name, with its
 * first option, must start on the first page, show the second page in its last two frames and
 * differ from both pages midway. Frame counts follow the frame rate and the duration, with one
 * extra frame at each end.
 */
package com.t4l.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TransitionAnimationTest {
	/**
	 * Renders a 120 by 80 page with an ellipse in the given colour.
	 */
	static BufferedImage page(Color background, Color spot) {
		VisualCanvas c = new VisualCanvas(background, 120, 80);
		VisualShape s = new VisualShape(new Ellipse2D.Double(30, 20, 40, 30));
		s.setFill(spot);
		c.add(s);
		BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g, true);
		g.dispose();
		return bi;
	}

	static BufferedImage frame(TransitionAnimation a, int i) {
		BufferedImage bi = new BufferedImage(a.getWidth(), a.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		a.paint(g, i);
		g.dispose();
		return bi;
	}

	/**
	 * Counts the pixels whose full ARGB value differs; b must be at least as large as a.
	 */
	static int differences(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}

	@Test
	public void everyTransitionStartsOnTheFirstPageAndEndsOnTheSecond() {
		BufferedImage one = page(Color.white, Color.red);
		BufferedImage two = page(Color.black, Color.green);
		String[] names = TransitionManager.getNames(true);
		assertTrue(names.length >= 10);
		for (int i = 0; i < names.length; i++) {
			String[] options = TransitionManager.getOptions(names[i]);
			// Transitions without options get null.
			String option = options == null || options.length == 0 ? null : options[0];
			TransitionAnimation a = new BasicTransitionAnimation(one, two, names[i], option, 1,
					0.5f);
			int n = a.getFrameCount();
			assertEquals(names[i], 0, differences(one, frame(a, 0)));
			assertEquals(names[i], 0, differences(two, frame(a, n - 2)));
			assertEquals(names[i], 0, differences(two, frame(a, n - 1)));
			// (n - 2) / 2 falls in the middle of the transition frames.
			BufferedImage middle = frame(a, (n - 2) / 2);
			assertTrue(names[i], differences(one, middle) > 0 && differences(two, middle) > 0);
		}
	}

	@Test
	public void framesLastTheTransitionThenTheEndDelay() {
		BufferedImage one = page(Color.white, Color.red);
		TransitionAnimation a = new BasicTransitionAnimation(one, one, "Blend", null, 1, 2);
		// One frame of the first page, 20 frames for a 1 second transition at 20 frames a second,
		// and one final frame; the length is 1 + 2 = 3 seconds including the 2 second end delay.
		assertEquals(1 + 20 + 1, a.getFrameCount());
		assertEquals(3.0, a.getLength(), .05);
		assertEquals(1200, a.getFrameLength(a.getFrameCount() - 1, 600));
		// Halving the rate halves the transition frames and keeps the two end frames.
		a.setFps(10);
		assertEquals(1 + 10 + 1, a.getFrameCount());
	}

	@Test
	public void barsStayOnTheSecondPageOnceShown() {
		BufferedImage one = page(Color.white, Color.red);
		BufferedImage two = page(Color.black, Color.green);
		TransitionAnimation a = new BasicTransitionAnimation(one, two, "Bars", "Horizontal", 1, 0);
		BufferedImage before = frame(a, 1);
		// Going through the frames in order, any pixel in column 0 that already matched the second
		// page must keep matching in every later frame.
		for (int i = 2; i < a.getFrameCount(); i++) {
			BufferedImage next = frame(a, i);
			for (int y = 0; y < two.getHeight(); y++)
				if (before.getRGB(0, y) == two.getRGB(0, y))
					assertEquals(i + " " + y, two.getRGB(0, y), next.getRGB(0, y));
			before = next;
		}
	}
}
