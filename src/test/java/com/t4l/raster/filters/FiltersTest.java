/*
 * Runs each raster filter on small solid or patterned images and checks the pixels it leaves.
 * Exact values are checked where the arithmetic is fixed, and counts or ranges where the filter
 * scatters pixels. Further tests check that setting the normal filters of a shape leaves its
 * rollover and pressed filters alone, that a flood fill stops at other colors, and that a colored
 * brush paints only near its stamp.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.raster.paint.BitmapBrushPainter;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetImageFilterAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FiltersTest {

	static BufferedImage fill(int w, int h, int argb) {
		// Each pixel is set one by one to the given ARGB value, so a value of 0 gives a fully
		// transparent image.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, argb);
		return bi;
	}

	@Test
	public void negativeInvertsColorsAndKeepsAlpha() {
		BufferedImage bi = fill(3, 2, 0x80102030);
		new Negative().filter(bi);
		// Each color channel becomes 255 minus itself: 0x10, 0x20, 0x30 become 0xef, 0xdf, 0xcf.
		// The alpha 0x80 is unchanged.
		assertEquals(0x80efdfcf, bi.getRGB(2, 1));
	}

	@Test
	public void mosaicGivesEachTileTheAverageOfItsOpaquePixels() {
		BufferedImage bi = fill(4, 2, 0);
		bi.setRGB(0, 0, 0xffff0000);
		bi.setRGB(1, 0, 0xff0000ff);
		bi.setRGB(0, 1, 0xffff0000);
		bi.setRGB(1, 1, 0xff0000ff);
		bi.setRGB(2, 0, 0xff00ff00); // one opaque pixel among transparent ones
		Mosaic m = new Mosaic(0f);
		// A size of 0 gives 2-pixel tiles, so the 4x2 image has two tiles.
		assertEquals(2, m.getTileSize());
		m.filter(bi);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 2; x++)
				assertEquals(0xff7f007f, bi.getRGB(x, y));
		// the transparent pixels do not darken the green
		assertEquals(0x3f00ff00, bi.getRGB(3, 1));
	}

	@Test
	public void hslAdjustShiftsHueAndLightness() {
		BufferedImage red = fill(2, 2, 0xffff0000);
		new HSLAdjust(0.5f, 0, 0).filter(red); // a quarter turn of hue
		Color c = new Color(red.getRGB(1, 1), true);
		// Red turned a quarter of the hue circle gives a yellow-green: full green, about half red
		// and no blue.
		assertTrue(c.getGreen() == 255 && c.getRed() > 100 && c.getRed() < 150 && c.getBlue() == 0);
		assertEquals(255, c.getAlpha());

		BufferedImage gray = fill(2, 2, 0x40646464);
		new HSLAdjust(0, 0, 0.2f).filter(gray);
		// 0x64 (100) becomes 0x97 (151), which is 100 plus 0.2 of 255. The alpha 0x40 is kept.
		assertEquals(0x40979797, gray.getRGB(0, 0));
	}

	@Test
	public void diffusionLeavesOnlyBlackAndWhiteInTheRightShare() {
		BufferedImage bi = fill(40, 40, 0xff646464);
		new Diffusion().filter(bi);
		int white = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++) {
				int p = bi.getRGB(x, y);
				// Every pixel must end up fully black or fully white.
				assertTrue(p == 0xff000000 || p == 0xffffffff);
				if (p == 0xffffffff)
					white++;
			}
		// 100/255 of the pixels, give or take the edges
		assertTrue("white " + white, white > 1600 * 0.33 && white < 1600 * 0.45);
	}

	@Test
	public void stainedGlassCutsTheImageIntoCellsWithLeading() {
		BufferedImage bi = fill(120, 90, 0xff3366cc);
		// Red leading on blue glass. Pixels that are neither exact color, such as blended edges,
		// are counted in neither total.
		new StainedGlass(0.5f, 0.2f, Color.red).filter(bi);
		int lead = 0, glass = 0;
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++) {
				int p = bi.getRGB(x, y);
				if (p == 0xffff0000)
					lead++;
				else if (p == 0xff3366cc)
					glass++;
			}
		assertTrue("leading " + lead, lead > 200);
		assertTrue("glass " + glass, glass > 2000);
	}

	@Test
	public void coolEdgeKeepsOnlyWhatTheOvalCovers() {
		BufferedImage bi = fill(60, 40, 0xff00ff00);
		new CoolEdge().filter(bi);
		// The corners fall outside the oval and become fully transparent. The center keeps its
		// exact color.
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
		assertEquals(0, bi.getRGB(59, 39) >>> 24);
		assertEquals(0xff00ff00, bi.getRGB(30, 20));
	}

	@Test
	public void cool3DDrawsTheImageOnAShapeOverTransparency() {
		BufferedImage bi = fill(80, 60, 0xffff0000);
		Cool3D c = new Cool3D();
		c.setShape("Sphere");
		c.filter(bi);
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
		assertEquals(0, bi.getRGB(79, 59) >>> 24);
		Color center = new Color(bi.getRGB(40, 30), true);
		assertEquals(255, center.getAlpha());
		// The center is opaque and mostly red. The bounds allow for the shading of the sphere.
		assertTrue(center.toString(), center.getRed() > 100 && center.getGreen() < 60 && center.getBlue() < 60);
	}

	@Test
	public void settingOnlyTheNormalFiltersKeepsTheRolloverAndPressedOnes() throws Exception {
		VisualShape shape = new VisualShape(new Rectangle2D.Double(0, 0, 10, 10));
		ImageFilter[] lighter = { new HSLAdjust(0, 0, 0.2f) };
		// The same filter is set for rollover and pressed, so the test can check those modes keep
		// this very object.
		shape.setMode(VisualMember.MODE_ROLLOVER);
		shape.setImageFilter(lighter);
		shape.setMode(VisualMember.MODE_PRESSED);
		shape.setImageFilter(lighter);
		shape.setMode(VisualMember.MODE_NORMAL);
		// The action runs in normal mode and changes only the normal filters.
		new SetImageFilterAction(null, new Object[] { shape }, new ImageFilter[] { new Negative() }).doAction();
		assertTrue(shape.getImageFilter()[0] instanceof Negative);
		shape.setMode(VisualMember.MODE_ROLLOVER);
		assertSame(lighter[0], shape.getImageFilter()[0]);
		shape.setMode(VisualMember.MODE_PRESSED);
		assertSame(lighter[0], shape.getImageFilter()[0]);
	}

	@Test
	public void floodFillStopsAtOtherColors() {
		BufferedImage bi = fill(5, 5, 0xffffffff);
		for (int y = 0; y < 5; y++)
			bi.setRGB(2, y, 0xff000000); // a wall
		// Column 2 is black, so the fill from (0,0) covers columns 0 and 1, which is 10 pixels.
		// The count of filled pixels is returned.
		assertEquals(10, FloodFiller.quickFill(bi, 0, 0, 0xff0000ff));
		assertEquals(0xff0000ff, bi.getRGB(1, 4));
		assertEquals(0xffffffff, bi.getRGB(3, 0));
		// A start point outside the 5x5 image fills nothing and returns 0.
		assertEquals(0, FloodFiller.quickFill(bi, 9, 9, 0));
	}

	@Test
	public void aColoredBrushPaintsOnlyWhereItsStampsFall() {
		BufferedImage bi = fill(20, 20, 0xffffffff);
		// A 3x3 black stamp. setColor then paints it in red instead of black.
		BitmapBrushPainter p = new BitmapBrushPainter(bi, fill(3, 3, 0xff000000), 1f, 1f, false);
		p.setColor(Color.red);
		// All four coordinates are 5, so only pixels near (5,5) may change, and (15,15) stays
		// white.
		p.filter(bi, 5, 5, 5, 5);
		assertEquals(0xffff0000, bi.getRGB(5, 5));
		assertEquals(0xffffffff, bi.getRGB(15, 15));
	}
}
