/*
 * Tests the visual page model: members painted at their bounds and in their order, moving and
 * locking, saving a two-page site to a zipped XML file and reading it back, copying a page through
 * Java serialization, exporting a page to HTML, reading a saved shape back as a member, and
 * rollover painting. Pages are checked by rendering them to an ARGB image and sampling pixels, and
 * hasDark finds text by its dark pixels.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class VisualCanvasTest {
	/**
	 * Image of w by h pixels filled with one colour.
	 */
	static BufferedImage solid(int w, int h, Color c) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return bi;
	}

	/**
	 * Renders the whole canvas at its own size onto a transparent image.
	 */
	static BufferedImage render(VisualCanvas c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g, true);
		g.dispose();
		return bi;
	}

	/**
	 * True when any pixel of the half-open box from x0, y0 to x1, y1 has blue below 100; only blue
	 * is tested, so red pixels count as dark as well as black ones.
	 */
	static boolean hasDark(BufferedImage bi, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((bi.getRGB(x, y) & 0xff) < 100)
					return true;
		return false;
	}

	@Test
	public void paintsImageTextAndShapeWhereTheirBoundsSay() {
		VisualCanvas c = new VisualCanvas(Color.white, 200, 100);
		VisualImage image = new VisualImage(solid(20, 20, Color.red));
		image.setBounds(new Rectangle2D.Double(10, 10, 40, 20));
		VisualTextBox text = new VisualTextBox("Hello", false);
		text.setBounds(new Rectangle2D.Double(120, 10, 70, 10));
		VisualShape shape = new VisualShape(new Rectangle2D.Double(60, 60, 30, 20));
		shape.setFill(Color.blue);
		c.add(image);
		c.add(text);
		c.add(shape);
		BufferedImage bi = render(c);

		assertEquals(0xffff0000, bi.getRGB(45, 25)); // the image is stretched to its bounds
		// Just right of the image, which ends at x 50.
		assertEquals(0xffffffff, bi.getRGB(55, 15));
		// Inside the shape, which spans 60 to 90 across and 60 to 80 down.
		assertEquals(0xff0000ff, bi.getRGB(75, 70));
		// Past the shape's right edge at 90.
		assertEquals(0xffffffff, bi.getRGB(95, 70));
		Rectangle2D t = text.getBounds();
		assertTrue(t.getHeight() > 10); // grown to hold its line
		assertTrue(hasDark(bi, 120, 10, 190, (int) t.getMaxY()));
		// Nothing dark lies below the text's bounds, down to y 60.
		assertFalse(hasDark(bi, 120, (int) t.getMaxY() + 1, 200, 60));
		// Below the image and left of the shape there is only white.
		assertFalse(hasDark(bi, 0, 40, 55, 100));
	}

	@Test
	public void membersMoveUnlessLockedAndPaintInTheirOrder() {
		VisualCanvas c = new VisualCanvas(Color.white, 100, 100);
		VisualShape back = new VisualShape(new Rectangle2D.Double(0, 0, 50, 50));
		back.setFill(Color.red);
		VisualShape front = new VisualShape(new Rectangle2D.Double(0, 0, 50, 50));
		front.setFill(Color.green);
		c.add(back);
		c.add(front);
		// The member added last paints on top.
		assertEquals(0xff00ff00, render(c).getRGB(25, 25));

		front.translate(20, 30);
		assertEquals(new Rectangle2D.Double(20, 30, 50, 50), front.getBounds());
		// A locked member ignores both translate and setBounds.
		front.setLocked(true);
		front.translate(5, 5);
		front.setBounds(new Rectangle2D.Double(0, 0, 1, 1));
		assertEquals(new Rectangle2D.Double(20, 30, 50, 50), front.getBounds());
		front.setLocked(false);
		front.translate(-20, -30);

		// a rotated member moves by its transform
		back.setTransform(java.awt.geom.AffineTransform.getRotateInstance(Math.PI / 2, 25, 25));
		// A quarter turn about 25, 25 maps the 50 by 50 square onto itself, so after a move of 10
		// the bounds start at x 10.
		back.translate(10, 0);
		assertEquals(10, back.getBounds().getX(), 1e-9);
		back.translate(-10, 0);

		// Sending front to the back makes it child 0, so red shows on top.
		c.toBack(new Object[] { front }, null);
		assertSame(front, c.getChildAt(0));
		assertEquals(0xffff0000, render(c).getRGB(25, 25));
		// One step up puts it back at index 1, above the red shape.
		c.moveUp(front, null);
		assertSame(front, c.getChildAt(1));
		assertEquals(0xff00ff00, render(c).getRGB(25, 25));
	}

	@Test
	public void aSiteOfTwoPagesSavesAndLoadsBackEqual() throws Exception {
		VisualCanvasGroup site = new VisualCanvasGroup(false);
		VisualCanvas p1 = new VisualCanvas(Color.yellow, 320, 240);
		p1.setName("Page 1");
		VisualTextBox t = new VisualTextBox("Welcome", false);
		t.setFontSize(30);
		t.setAlignment(VisualTextBox.CENTER);
		t.setBounds(new Rectangle2D.Double(10, 10, 300, 10));
		p1.add(VisualScrollPane.create(t, false, false, null));
		VisualBox box = new VisualBox(new Rectangle2D.Double(20, 100, 50, 40), true);
		box.setFill(Color.magenta);
		box.setLocked(true);
		p1.add(box);
		VisualCanvas p2 = new VisualCanvas(Color.cyan, 320, 240);
		p2.setName("Page 2");
		VisualImage image = new VisualImage(solid(8, 6, Color.orange));
		image.setBounds(new Rectangle2D.Double(5, 5, 80, 60));
		image.setLink(p1);
		p2.add(image);
		site.add(p1);
		site.add(p2);
		// The loaded second page must report a duration of 2.5, which is 25 divided by 10.
		p2.setTimeScale(10);
		p2.setCadence(25);
		assertSame(p1, image.getLink());

		File f = File.createTempFile("site", ".wbs");
		f.deleteOnExit();
		// Writes the site as a zipped XML file; run does the work on this thread.
		new XMLZipWriter(f, new XMLDocumentWrapper(site, f.getName(), f.getPath(), "test")).run();
		XMLZipReader reader = new XMLZipReader(f, null, new String[0], false, null);
		reader.read();
		// The site's tag sits under xml, then document, in the main tag.
		XMLTag document = reader.getMainTag().getTag("xml").getTag("document");
		// Rebuilds the site from that tag, finding the images through the reader's resource map.
		VisualCanvasGroup loaded = new VisualCanvasGroup(document, reader.resourceMap, null,
				false, null);

		assertEquals(2, loaded.getCanvasCount());
		// The first page holds no image, so it can be compared as a whole.
		assertEquals(p1, loaded.getCanvas(0));
		// an image equals another only when they share their pixel data, so the second page is
		// compared part by part
		assertEquals("Page 2", loaded.getCanvas(1).getName());
		assertEquals(Color.cyan, loaded.getCanvas(1).getFill());
		assertEquals(2.5f, loaded.getCanvas(1).getDuration(), 0);
		VisualMember m = (VisualMember) loaded.getCanvas(1).getChildAt(0);
		// The image's link must point to the loaded first page, not to the original p1.
		assertSame(loaded.getCanvas(0), m.getLink());
		assertTrue(((VisualMember) loaded.getCanvas(0).getChildAt(1)).isLocked());
		// Sampling every seventh pixel in each direction compares the original and loaded first
		// pages as drawn.
		BufferedImage a = render(p1), b = render(loaded.getCanvas(0));
		for (int y = 0; y < a.getHeight(); y += 7)
			for (int x = 0; x < a.getWidth(); x += 7)
				assertEquals(a.getRGB(x, y), b.getRGB(x, y));
		assertEquals(image.getBounds(), m.getBounds());
		assertNotNull(((VisualImage) m).getBufferedImage());
		// Orange is 255, 200, 0, so an inner pixel of the restored image reads 0xffffc800.
		assertEquals(0xffffc800, ((VisualImage) m).getBufferedImage().getRGB(3, 3));
	}

	@Test
	public void aPageCopiedThroughSerializationKeepsItsImage() throws Exception {
		// undo and redo keep removed members this way
		VisualCanvas c = new VisualCanvas(Color.white, 50, 50);
		VisualImage image = new VisualImage(solid(4, 4, Color.blue));
		image.setBounds(new Rectangle2D.Double(10, 10, 20, 20));
		c.add(image);
		image.cache();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
		out.writeObject(c);
		out.close();
		VisualCanvas copy = (VisualCanvas) new java.io.ObjectInputStream(
				new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The copy paints blue inside the image's bounds, 10 to 30, and white outside them.
		assertEquals(0xff0000ff, render(copy).getRGB(20, 20));
		assertEquals(0xffffffff, render(copy).getRGB(5, 5));
	}

	@Test
	public void aPageWritesTextAsHtmlTextAndOtherMembersAsLinkedImages() throws Exception {
		VisualCanvasGroup site = new VisualCanvasGroup(false);
		VisualCanvas p1 = new VisualCanvas(Color.white, 400, 200);
		VisualCanvas p2 = new VisualCanvas(Color.white, 400, 200);
		site.add(p1);
		site.add(p2);
		VisualTextBox text = new VisualTextBox("Fish & chips", false);
		text.setBounds(new Rectangle2D.Double(40, 20, 200, 10));
		VisualShape shape = new VisualShape(new Rectangle2D.Double(100, 100, 100, 50));
		// The shape's link must appear in the HTML.
		shape.setLink("http://127.0.0.1/");
		VisualTextBox fancy = new VisualTextBox("Gradient", false);
		// This gradient-filled text box is expected to be one of the members written as images.
		fancy.setFill(new java.awt.GradientPaint(0, 0, Color.red, 10, 0, Color.blue));
		p1.add(text);
		p1.add(shape);
		p1.add(fancy);
		final java.util.Vector names = new java.util.Vector();
		// Records each resource name instead of writing anything; unique resources get a media/
		// prefix.
		com.t4l.io.ResourceManager rm = new com.t4l.io.ResourceManager() {
			public String addResource(String name, com.t4l.io.ResourceWriter w) {
				names.add(name);
				return name;
			}

			public String addUniqueResource(String name, com.t4l.io.ResourceWriter w) {
				return addResource("media/" + name, w);
			}
		};
		java.io.StringWriter out = new java.io.StringWriter();
		java.io.BufferedWriter w = new java.io.BufferedWriter(out);
		p1.exportHTML(w, "", rm, new com.t4l.html.StyleSheetManager(), new java.awt.Dimension(
				800, 400));
		w.flush();
		String html = out.toString();
		assertTrue(html, html.indexOf("Fish &amp; chips") != -1);
		assertTrue(html, html.indexOf("top:10") != -1 && html.indexOf("left:10") != -1);
		assertEquals(2, names.size()); // the shape and the text with a gradient are images
		assertTrue(html, html.indexOf("127.0.0.1") != -1);
		// The text comes before the first image resource in the HTML, in member order.
		assertTrue(html.indexOf("Fish") < html.indexOf((String) names.get(0)));
	}

	@Test
	public void aSavedShapeIsReadBackAsAMember() throws Exception {
		// as shapes are exported and read by the shape palette
		VisualShape star = new VisualShape(new java.awt.geom.Ellipse2D.Double(0, 0, 60, 30));
		star.setFill(Color.orange);
		star.setStrokeActive(true);
		star.setTransform(java.awt.geom.AffineTransform.getRotateInstance(.5));
		File f = File.createTempFile("shape", ".snippet");
		f.deleteOnExit();
		new XMLZipWriter(f, new XMLDocumentWrapper(star, f.getName(), f.getPath(), "test")).run();
		// Reading the file back must give exactly one member, equal to the shape.
		VisualMember[] m = VisualMember.createVisualMember(f, null);
		assertEquals(1, m.length);
		assertEquals(star, m[0]);
		// The outline must also come back with the same bounds.
		assertEquals(star.getShape().getBounds2D(), ((VisualShape) m[0]).getShape().getBounds2D());
	}

	@Test
	public void aMemberPaintsItsRolloverLookInRolloverMode() {
		VisualCanvas c = new VisualCanvas(Color.white, 40, 40);
		VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 40, 40));
		s.setFill(Color.red);
		c.add(s);
		// With the alpha set to 0 in rollover mode, the rollover look is invisible and white
		// shows; back in normal mode the red fill shows, so the alpha applied only to the rollover
		// look.
		s.setMode(VisualMember.MODE_ROLLOVER);
		s.setAlpha(0);
		assertEquals(0xffffffff, render(c).getRGB(20, 20));
		s.setMode(VisualMember.MODE_NORMAL);
		assertEquals(0xffff0000, render(c).getRGB(20, 20));
	}
}
