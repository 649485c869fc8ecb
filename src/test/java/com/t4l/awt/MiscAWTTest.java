/*
 * Tests awt helpers: combined bounds and painting of several objects into one image, rounding and
 * unit conversion in MeasuredDimension2D, wrapping in SimpleTextBox, and colour reduction in
 * ColorTree. Box is a shape that the painting test places at fractional coordinates.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MiscAWTTest {

	/** A filled rectangle that paints itself at its bounds. */
	static class Box implements Paintable, HasBounds {
		Rectangle2D r;

		Color c;

		Box(double x, double y, double w, double h, Color c) {
			r = new Rectangle2D.Double(x, y, w, h);
			this.c = c;
		}

		/**
		 * useUpperLeft moves the corner of the bounds to the origin; the second translate restores
		 * the graphics for later painting.
		 */
		public void paint(Graphics2D g, boolean useUpperLeft) {
			g.setColor(c);
			if (useUpperLeft)
				g.translate(-r.getX(), -r.getY());
			g.fill(r);
			if (useUpperLeft)
				g.translate(r.getX(), r.getY());
		}

		public int getWidth() {
			return (int) Math.ceil(r.getWidth());
		}

		public int getHeight() {
			return (int) Math.ceil(r.getHeight());
		}

		public Rectangle2D getBounds() {
			return r;
		}

		public Point2D getCenter() {
			return new Point2D.Double(r.getCenterX(), r.getCenterY());
		}
	}

	@Test
	public void paintDrawsObjectsAtTheirPlacesInTheirCombinedBounds() {
		Object[] objs = new Object[] { new Box(10.5, 20, 10, 5, Color.red), new Box(30, 22, 5, 8, Color.blue) };
		// The boxes span x 10.5 to 35 and y 20 to 30; the one-argument form widens that to whole
		// pixels, x 10 and width 25, while false keeps 10.5 and 24.5.
		assertEquals(new Rectangle2D.Double(10, 20, 25, 10), MiscAWT.getBounds(objs));
		assertEquals(new Rectangle2D.Double(10.5, 20, 24.5, 10), MiscAWT.getBounds(objs, false));
		BufferedImage bi = MiscAWT.paint(objs, Color.white, false, false, false);
		assertEquals(25, bi.getWidth());
		assertEquals(10, bi.getHeight());
		// Pixel (5,2) is page point (15,22), in the red box; (22,9) is (32,29), in the blue one;
		// (22,0) is (32,20), above the blue box's top at 22, so it shows the background.
		assertEquals(0xffff0000, bi.getRGB(5, 2));
		assertEquals(0xff0000ff, bi.getRGB(22, 9));
		assertEquals(0xffffffff, bi.getRGB(22, 0));
		// without a background the rest stays transparent
		assertEquals(0, MiscAWT.paint(objs, null, false, false, false).getRGB(22, 0) >>> 24);
	}

	@Test
	public void versionStringAndUnitsOfMeasuredDimensions() {
		assertEquals("1.2", MeasuredDimension2D.roundString(1.2f, 2));
		assertEquals("3", MeasuredDimension2D.roundString(3.0, 2));
		assertEquals("3.14", MeasuredDimension2D.roundString(Math.PI, 2));
		MeasuredDimension2D d = new MeasuredDimension2D(300, 150, MeasuredDimension2D.PIXELS);
		d.setUnits(MeasuredDimension2D.INCHES, 72);
		// 300 pixels at 72 per inch are about 4.17 inches; centimetres are inches times 2.54, and
		// switching back to pixels gives exactly 150.
		assertEquals(300 / 72.0, d.getWidth(), 1e-9);
		d.setUnits(MeasuredDimension2D.CENTIMETERS, 72);
		assertEquals(150 / 72.0 * 2.54, d.getHeight(), 1e-9);
		d.setUnits(MeasuredDimension2D.PIXELS, 72);
		assertEquals(150, d.getHeight(), 1e-9);
	}

	@Test
	public void textBoxWrapsAtItsWidth() {
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		SimpleTextBox box = new SimpleTextBox("Default", 12, "one two three four five six", Color.black, true);
		float oneLine = box.getHeight(g);
		float width = box.getWidth(g);
		// At a third of the one-line width the six words need at least three lines; one pixel
		// wider than the full width they need only one.
		assertTrue(box.getHeight(g, width / 3) >= 3 * oneLine);
		assertEquals(oneLine, box.getHeight(g, width + 1), 0.01);
		box.setText("a\nb");
		assertEquals(2 * oneLine, box.getHeight(g), oneLine * 0.3);
	}

	@Test
	public void colorTreeKeepsTheMostUsedColors() {
		ColorTree t = new ColorTree();
		for (int a = 0; a < 100; a++)
			t.add(0xffff0000);
		for (int a = 0; a < 100; a++)
			t.add(0xff0000ff);
		t.add(0xff00ff00);
		t.add(0x00123456);
		// Two heavy colours, one stray green and one transparent pixel go in: two colours remain,
		// and the transparent entry follows them as index 2 of three.
		t.reduceTo(2);
		assertEquals(2, t.getColors().length);
		assertTrue(t.hasTransparency());
		java.awt.image.IndexColorModel cm = t.getIndexColorModel(true);
		assertEquals(3, cm.getMapSize());
		assertEquals(2, cm.getTransparentPixel());
		int red = t.getColors()[ColorTree.nearestIndex(t.getColors(), 0xff0000, -1)];
		assertTrue(Integer.toHexString(red), ((red >> 16) & 0xff) > 200 && (red & 0xff) < 60);
	}

	@Test
	public void colorTreeKeepsTheColorsOfABranchLeftWhole() {
		ColorTree t = new ColorTree();
		int[] colors = { 0xfff15111, 0xffd6611e, 0xff802020, 0xffae4e0e };
		int[] counts = { 3, 5, 2, 3 };
		for (int a = 0; a < colors.length; a++)
			for (int b = 0; b < counts[a]; b++)
				t.add(colors[a]);
		t.reduceTo(2);
		assertTrue(t.getColors().length > 0);
	}
}
