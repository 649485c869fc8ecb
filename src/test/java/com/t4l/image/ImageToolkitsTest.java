/*
 * Round-trips images through each image toolkit and checks what comes back: exact pixels for PNG,
 * TIFF and GIF, close pixels and a smaller file at lower quality for JPEG, and sizes taken from
 * stored TIFF print settings. The TIFF editors are built on a 720x540 picture with no stored
 * settings. Tests change their width, unit and resolution controls and read back the values the
 * editors show and store. Every test ends by deleting the stored TIFF settings, so no test sees
 * another's. Later tests cover writing files by type, reading previews out of zipped site files
 * and the pool of reusable images.
 */
package com.t4l.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Test;

import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.QTTiffImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;

public class ImageToolkitsTest {

	/** 23x17 with a few colors, some half transparent and a transparent corner. */
	static BufferedImage sample(boolean alpha) {
		// The colors run in diagonal bands chosen by (x/5 + y/4) mod 5. For example, (7,5) gives 1
		// + 1 = 2, which is blue. With alpha, the top-left 2x2 pixels are fully transparent and
		// the fifth color is half transparent.
		BufferedImage bi = new BufferedImage(23, 17, BufferedImage.TYPE_INT_ARGB);
		int[] colors = new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff808080, alpha ? 0x80204060 : 0xff204060 };
		for (int y = 0; y < 17; y++)
			for (int x = 0; x < 23; x++)
				bi.setRGB(x, y, alpha && x < 2 && y < 2 ? 0 : colors[(x / 5 + y / 4) % colors.length]);
		return bi;
	}

	static void assertSamePixels(BufferedImage a, BufferedImage b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				// A fully transparent pixel may come back with any color, so only its alpha is
				// compared. Other pixels must match exactly, and are shown in hex when they
				// differ.
				if (p >>> 24 == 0)
					assertEquals("alpha at " + x + "," + y, 0, q >>> 24);
				else
					assertEquals("pixel at " + x + "," + y, Integer.toHexString(p), Integer.toHexString(q));
			}
	}

	/** Writes through the toolkit and reads the bytes back through the same toolkit. */
	static BufferedImage roundTrip(ImageToolkit toolkit, BufferedImage bi, String type, Object settings)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeImage returns null when the write succeeded, so anything else fails here.
		assertNull(toolkit.writeImage(new BufferedImagePaintable(bi), out, type, settings));
		byte[] data = out.toByteArray();
		// If the toolkit cannot read the type it wrote, the bytes are decoded with ImageIO
		// instead.
		if (java.util.Arrays.asList(toolkit.getReadableFileTypes()).contains(type))
			return ImageUtilities.createBufferedImage(toolkit.createImage(data, type));
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	@Test
	public void losslessToolkitsReadBackTheSamePixels() throws Exception {
		assertSamePixels(sample(true), roundTrip(new PngImageToolkit(), sample(true), "png", null));
		assertSamePixels(sample(true), roundTrip(new BatikPngImageToolkit(), sample(true), "png", null));
		assertSamePixels(sample(true), roundTrip(new TiffImageToolkit(), sample(true), "tif", null));
		// a GIF keeps every color of a small palette, but no half transparency
		assertSamePixels(sample(false), roundTrip(new SuperGifImageToolkit(), sample(false), "gif", null));
	}

	@Test
	public void tiffIsWrittenAtItsPrintSizeTimesItsResolution() throws Exception {
		com.t4l.prefs.PreferenceManager p = com.t4l.prefs.PreferenceManager.roaming;
		// Settings are passed as a key prefix, and the toolkit reads its width, height and
		// resolution under it.
		p.setFloat("tifftest." + TiffImageToolkit.TIFF_WIDTH, 2f);
		p.setFloat("tifftest." + TiffImageToolkit.TIFF_HEIGHT, 1f);
		p.setFloat("tifftest." + TiffImageToolkit.TIFF_RESOLUTION, 10f);
		BufferedImage back = roundTrip(new TiffImageToolkit(), sample(false), "tiff", "tifftest");
		// 2 by 1 at a resolution of 10 gives 20 by 10 pixels.
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
	}

	@Test
	public void tiffInCentimetersIsWrittenAtItsPrintSizeTimesItsResolution() throws Exception {
		com.t4l.prefs.PreferenceManager p = com.t4l.prefs.PreferenceManager.roaming;
		p.setFloat("tiffcm." + TiffImageToolkit.TIFF_WIDTH, 5.08f);
		p.setFloat("tiffcm." + TiffImageToolkit.TIFF_HEIGHT, 2.54f);
		p.setString("tiffcm." + TiffImageToolkit.TIFF_DIMENSION_UNIT, TiffImageToolkit.TIFF_UNIT_CM);
		p.setFloat("tiffcm." + TiffImageToolkit.TIFF_RESOLUTION, 10f);
		// 5.08 cm and 2.54 cm are 2 and 1 inches. Pixels of 20 by 10 show that the resolution of
		// 10 is applied per inch even when sizes are in centimeters.
		BufferedImage back = roundTrip(new TiffImageToolkit(), sample(false), "tiff", "tiffcm");
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
	}

	/** The tiff editors store their settings where the toolkit reads them when given no settings. */
	@After
	public void forgetTiffSettings() {
		// Clears what the editors and tests stored under the toolkit's own prefix, where the
		// toolkit looks when it is given no settings.
		PreferenceManager.roaming.deleteFamily(TiffImageToolkit.PREFIX);
	}

	/** An editor of the tiff settings for a 720x540 picture, shown with no tiff settings stored. */
	static AbstractToolkitEditor tiffEditor(AbstractToolkitEditor e) {
		// Cleared first so the editor shows its defaults for the picture, whatever an earlier test
		// left behind.
		PreferenceManager.roaming.deleteFamily(TiffImageToolkit.PREFIX);
		e.setPaintable(new BufferedImagePaintable(new BufferedImage(720, 540, BufferedImage.TYPE_INT_RGB)));
		// getPanel builds the controls, and updatePanel then fills them in from the preferences
		// and the picture.
		e.getPanel();
		e.updatePanel();
		return e;
	}

	/** The parts of a kind on an editor's panel, in their order: the width then the height field, the units then the resolution list. */
	static <T> List<T> parts(AbstractToolkitEditor e, Class<T> kind) {
		List<T> parts = new ArrayList<T>();
		// Only the panel's direct children are searched. The tests rely on their order, given in
		// the comment above.
		for (Component c : e.getPanel().getComponents())
			if (kind.isInstance(c))
				parts.add(kind.cast(c));
		return parts;
	}

	static float stored(String key) {
		// -1 stands for a key that was never stored.
		return PreferenceManager.roaming.getFloat(TiffImageToolkit.PREFIX + "." + key, -1);
	}

	@Test
	public void tiffEditorKeepsAnEditedWidthAndItsProportion() {
		AbstractToolkitEditor e = tiffEditor(new QTTiffImageToolkitEditor(null));
		parts(e, FloatPanel.class).get(0).setFloat(5f);
		// getSettings stores the editor's values in the preferences, where stored then reads them.
		e.getSettings();
		assertEquals(5f, stored(TiffImageToolkit.TIFF_WIDTH), 0.001f);
		// The proportion of 720 by 540 is kept: 5 * 540 / 720 = 3.75.
		assertEquals(3.75f, stored(TiffImageToolkit.TIFF_HEIGHT), 0.001f);
	}

	@Test
	public void tiffEditorsTurnInchesIntoCentimetersAndBack() {
		AbstractToolkitEditor e = tiffEditor(new QTTiffImageToolkitEditor(null));
		FloatPanel width = parts(e, FloatPanel.class).get(0);
		JComboBox units = parts(e, JComboBox.class).get(0);
		// Index 1 of the units list is centimeters. The width of 10 inches becomes 25.4 cm, and
		// the unit is stored at once.
		units.setSelectedIndex(1);
		assertEquals(25.4f, width.getFloat(), 0.001f);
		assertEquals(TiffImageToolkit.TIFF_UNIT_CM, PreferenceManager.roaming.getString(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_DIMENSION_UNIT, null));
		units.setSelectedIndex(0);
		assertEquals(10f, width.getFloat(), 0.001f);

		// The second editor converts through its resolution list, so its centimeters differ from a
		// plain 10 * 2.54.
		e = tiffEditor(new TiffImageToolkitEditor(null));
		width = parts(e, FloatPanel.class).get(0);
		units = parts(e, JComboBox.class).get(0);
		units.setSelectedIndex(1);
		// 720 pixels at 28 dots/cm
		assertEquals(25.714f, width.getFloat(), 0.001f);
		units.setSelectedIndex(0);
		assertEquals(10f, width.getFloat(), 0.001f);
	}

	@Test
	public void tiffEditorsShowStoredSizesAsTheyWereStored() {
		PreferenceManager p = PreferenceManager.roaming;
		// Both editors are built first. Each tiffEditor call clears the preferences, so the values
		// are stored inside the loop, just before each updatePanel.
		AbstractToolkitEditor[] editors = { tiffEditor(new QTTiffImageToolkitEditor(null)), tiffEditor(new TiffImageToolkitEditor(null)) };
		for (AbstractToolkitEditor e : editors) {
			p.setString(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_DIMENSION_UNIT, TiffImageToolkit.TIFF_UNIT_CM);
			p.setFloat(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_WIDTH, 12f);
			p.setFloat(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_HEIGHT, 9f);
			// 60 dots/cm
			p.setFloat(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_RESOLUTION, 152.4f);
			e.updatePanel();
			assertEquals(12f, parts(e, FloatPanel.class).get(0).getFloat(), 0.001f);
			assertEquals(9f, parts(e, FloatPanel.class).get(1).getFloat(), 0.001f);
		}
		// For the second editor, the stored 152.4 shows as the third entry of the resolution list.
		assertEquals(2, parts(editors[1], JComboBox.class).get(1).getSelectedIndex());

		// 720 pixels stored as 2.4 inches at 300 dpi are 10 inches at 72 dpi
		AbstractToolkitEditor e = tiffEditor(new TiffImageToolkitEditor(null));
		p.setFloat(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_WIDTH, 2.4f);
		p.setFloat(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_RESOLUTION, 300f);
		e.updatePanel();
		assertEquals(2.4f, parts(e, FloatPanel.class).get(0).getFloat(), 0.001f);
		// Picking index 3 of the resolution list keeps the pixel count and recomputes the width:
		// 720 / 72 = 10.
		parts(e, JComboBox.class).get(1).setSelectedIndex(3);
		assertEquals(10f, parts(e, FloatPanel.class).get(0).getFloat(), 0.001f);
	}

	@Test
	public void tiffEditorStoresThePickedResolutionInAUnitReadBackFromPreferences() {
		AbstractToolkitEditor e = tiffEditor(new TiffImageToolkitEditor(null));
		// equal to the unit's label, but not the same string, as when read from the preferences file
		PreferenceManager.roaming.setString(TiffImageToolkit.PREFIX + "." + TiffImageToolkit.TIFF_DIMENSION_UNIT, new String("Inches"));
		e.updatePanel();
		// Index 1 of the resolution list, with inches as the unit, stores 300.
		parts(e, JComboBox.class).get(1).setSelectedIndex(1);
		e.getSettings();
		assertEquals(300f, stored(TiffImageToolkit.TIFF_RESOLUTION), 0.001f);
	}

	@Test
	public void tiffEditorsEstimateTheSameFileSizeInCentimeters() {
		for (AbstractToolkitEditor e : new AbstractToolkitEditor[] { tiffEditor(new QTTiffImageToolkitEditor(null)), tiffEditor(new TiffImageToolkitEditor(null)) }) {
			// Three bytes per pixel: 720 * 540 * 3 = 1,166,400.
			assertEquals(720 * 540 * 3, e.calculateFileSize());
			parts(e, JComboBox.class).get(0).setSelectedIndex(1);
			// Switching to centimeters may change the estimate by only a few bytes, from rounding
			// in the conversion.
			assertEquals(720 * 540 * 3, e.calculateFileSize(), 10);
		}
	}

	@Test
	public void smallestPngReadsBackPixelForPixel() throws Exception {
		// a picture of some size: the encoder writes wrong rows in it with any filter but 0
		BufferedImage bi = new BufferedImage(100, 400, BufferedImage.TYPE_INT_ARGB);
		// The sample is stretched to 100x400, so the rows differ enough for the encoder's row
		// filters to matter.
		bi.createGraphics().drawImage(sample(true), 0, 0, 100, 400, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// true asks for the smallest file, which is where the row filters are chosen.
		PngImageToolkit.exportPNG(bi, out, true);
		assertSamePixels(bi, ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void jpegReadsBackCloseAndLowerQualityIsSmaller() throws Exception {
		BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				bi.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 128);
		JpegImageToolkit jpeg = new JpegImageToolkit();
		// For JPEG, the settings are the quality as a string, here 90.
		BufferedImage back = roundTrip(jpeg, bi, "jpg", "90");
		assertEquals(64, back.getWidth());
		assertEquals(48, back.getHeight());
		long error = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				for (int s = 0; s <= 16; s += 8)
					error += Math.abs(((bi.getRGB(x, y) >> s) & 0xff) - ((back.getRGB(x, y) >> s) & 0xff));
		assertTrue("mean error " + error / (64 * 48 * 3.0), error / (64 * 48 * 3.0) < 4);

		ByteArrayOutputStream best = new ByteArrayOutputStream(), low = new ByteArrayOutputStream();
		jpeg.writeImage(new BufferedImagePaintable(bi), best, "jpg", "100");
		jpeg.writeImage(new BufferedImagePaintable(bi), low, "jpg", "10");
		// Quality 10 must give fewer bytes than quality 100 for the same picture.
		assertTrue(low.size() < best.size());
	}

	@Test
	public void filesAreWrittenAndReadByTheirType() throws Exception {
		File f = File.createTempFile("toolkit", ".png");
		f.deleteOnExit();
		assertNull(ImageUtilities.writeImage(sample(true), f, "png", null));
		// accepts goes by the file. The .txt file below need not exist for the check.
		assertTrue(ImageUtilities.accepts(f));
		assertSamePixels(sample(true), ImageUtilities.getBufferedImage(f, false));
		assertFalse(ImageUtilities.accepts(new File(f.getParentFile(), "notes.txt")));
		assertTrue(ImageUtilities.supportsReadingFileType("JPEG"));
		// An unknown type gives a non-null result, which marks failure.
		assertTrue(ImageUtilities.writeImage(sample(true), f, "nosuchtype", null) != null);
	}

	@Test
	public void previewsAreReadFromTheEntriesOfASiteFile() throws Exception {
		File f = File.createTempFile("theme", ".wbs");
		f.deleteOnExit();
		// A minimal site file: a main.xml entry and a preview.png entry holding the sample.
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f));
		zip.putNextEntry(new java.util.zip.ZipEntry("main.xml"));
		zip.write("<group/>".getBytes("UTF-8"));
		zip.putNextEntry(new java.util.zip.ZipEntry("preview.png"));
		ImageIO.write(sample(true), "png", zip);
		zip.close();
		assertSamePixels(sample(true), ImageUtilities.getPreviewImage(f));
		// Asking for an entry the zip lacks gives null.
		assertNull(ImageUtilities.getEntryImage(f.toURI().toURL(), "large_preview.png"));
	}

	@Test
	public void pooledImagesAreReusedAndCleared() {
		BufferedImage a = ImageUtilities.checkoutImage(31, 7, BufferedImage.TYPE_INT_ARGB, true);
		a.setRGB(3, 3, 0xffffffff);
		// Returned to the pool, so the next checkout of the same size and type can reuse it.
		ImageUtilities.checkinImage(a);
		BufferedImage b = ImageUtilities.checkoutImage(31, 7, BufferedImage.TYPE_INT_ARGB, true);
		assertSame(a, b);
		// true asks for a cleared image, so the white pixel set before checkin is gone.
		assertEquals(0, b.getRGB(3, 3));
		// The overload without the flag still gives an image of the requested type.
		BufferedImage c = ImageUtilities.checkoutImage(31, 7, BufferedImage.TYPE_INT_RGB);
		assertEquals(BufferedImage.TYPE_INT_RGB, c.getType());
	}
}
