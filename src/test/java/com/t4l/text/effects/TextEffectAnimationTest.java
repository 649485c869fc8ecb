/*
 * Tests text effect animations by painting chosen frames onto a white image and counting dark
 * pixels, so a frame that shows more text gives a higher count. Each test builds a text box on a
 * 200 by 80 page. A fade must run from nothing to the full text, a typewriter must show only part
 * of the text halfway through, and a word wider than its box must still be drawn.
 */
package com.t4l.text.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TextEffectAnimationTest {
	/**
	 * Counts the pixels whose blue channel is below 128 after painting the frame on white, so
	 * black text counts and the background does not.
	 */
	static int dark(TextEffectAnimation a, int frame) {
		BufferedImage bi = new BufferedImage(a.getWidth(), a.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		a.paint(g, frame);
		g.dispose();
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if ((bi.getRGB(x, y) & 0xff) < 128)
					n++;
		return n;
	}

	static VisualTextBox textOnAPage() {
		VisualCanvas c = new VisualCanvas(Color.white, 200, 80);
		VisualTextBox t = new VisualTextBox("Hello there", false);
		t.setBounds(new Rectangle2D.Double(10, 10, 180, 10));
		c.add(t);
		return t;
	}

	@Test
	public void fadeAndTypewriterFramesShowTheTextAsTheyGo() {
		VisualTextBox t = textOnAPage();
		TextEffectAnimation fade = new TextEffectAnimation(null, t, "Fade", "In", 1);
		int last = fade.getFrameCount() - 1;
		// Frame 0 of a fade-in is blank, while the last frame shows the text.
		assertEquals(0, dark(fade, 0));
		assertTrue(dark(fade, last) > 50);

		TextEffectAnimation type = new TextEffectAnimation(null, t, "Typewriter", "", 1);
		// Halfway through, the typewriter shows some but not all of the text, so it has fewer dark
		// pixels than the final frame.
		int half = dark(type, (type.getFrameCount() - 1) / 2);
		assertTrue(half > 0 && half < dark(type, type.getFrameCount() - 1));
	}

	@Test
	public void aWordWiderThanTheBoxIsStillDrawn() {
		VisualTextBox t = textOnAPage();
		t.setText("Hi Supercalifragilisticexpialidocious");
		// The 60-wide box is narrower than the long word, which must still be painted.
		t.setBounds(new Rectangle2D.Double(10, 10, 60, 10));
		TextEffectAnimation fade = new TextEffectAnimation(null, t, "Fade", "In", 1);
		int all = dark(fade, fade.getFrameCount() - 1);
		// Switching the same animation to the short text gives a baseline, and the long text must
		// draw more than four times as many dark pixels.
		t.setText("Hi");
		assertTrue(all > 4 * dark(fade, fade.getFrameCount() - 1));
	}
}
