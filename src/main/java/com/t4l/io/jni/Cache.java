/*
 * Writes an int-backed image's pixels to a file and reads them back through two native methods
 * from the "Cache" library, which is loaded when the class initializes. The File and BufferedImage
 * overloads either hand the raster's own int array to native code, or fill an array taken from
 * Closet and copy it into the raster. main times these calls against MiscAWT's versions. The
 * constructor does one round trip and shows the original and restored images in tabs so they can
 * be compared by eye.
 */
package com.t4l.io.jni;

import com.t4l.Closet;
import com.t4l.awt.MiscAWT;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class Cache {

	/**
	 * The native methods take width and height alongside the array, so data must hold at least w*h
	 * ints in row order.
	 */
	public static native synchronized int cache(String file, int[] data, int w,
			int h);

	public static native synchronized int uncache(String file, int[] data,
			int w, int h);

	/**
	 * The image must be backed by a DataBufferInt, such as TYPE_INT_ARGB, or the cast throws
	 * ClassCastException; the raster's live array is passed, so nothing is copied on the Java
	 * side.
	 */
	public static void cache(File file, BufferedImage image) {
		final int w = image.getWidth(), h = image.getHeight();
		WritableRaster raster = image.getRaster();
		final int[] data = ((DataBufferInt) raster
				.getDataBuffer()).getData();
		Cache.cache(file.getAbsolutePath(), data, w, h);
	}

	public static void uncache(File file, BufferedImage image) {
		final int w = image.getWidth(), h = image.getHeight();
		WritableRaster raster = image.getRaster();
		// The array is sized w*h, for example 1024*768 = 786432 ints, and must be handed back to
		// Closet after the pixels are copied into the raster.
		final int[] data = Closet.getIntArray(w * h);
		Cache.uncache(file.getAbsolutePath(), data, w, h);
		raster.setDataElements(0, 0, w, h, data);
		Closet.putIntArray(data, 30000);
	}

	static {
		// Runs when the class is first used; if the library is not on java.library.path, class
		// initialization fails with UnsatisfiedLinkError.
		System.loadLibrary( "Cache" );
	}

	public static void main(String[] a) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image i = tk.getImage(com.t4l.io.jni.Cache.class
				.getResource("img2.jpg"));
		MediaTracker m = new MediaTracker(new JFrame());
		m.addImage(i, 0);
		try {
			m.waitForAll();
		} catch (Exception e) {
			throw new RuntimeException("Image not loaded.");
		}
		int w, h;
		w = i.getWidth(null);
		h = i.getHeight(null);
		w = 1024;
		h = 768;
		BufferedImage image = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(i, 0, 0, image.getWidth(), image.getHeight(), null);
		g2.dispose();
		long j = 0, miscJ = 0, uncache = 0, miscUncache = 0;
		try {
			PreferenceManager.initialize("test", "test_h");
			File f1 = File.createTempFile("cache_new", ".tmp");
			File f2 = File.createTempFile("cache_old", ".tmp");
			// Ten rounds, each timing ten calls per method, so every printed figure is an average
			// in milliseconds, truncated by integer division (for example 47/10 prints 4).
			for (int k = 0; k < 10; k++) {
				j = 0;
				miscJ = 0;
				uncache = 0;
				miscUncache = 0;
				// Collecting garbage before each timed batch keeps earlier allocations from adding
				// collection pauses to the measured calls.
				System.gc();
				for (int a2 = 0; a2 < 10; a2++) {
					long x = System.currentTimeMillis();
					Cache.cache(f1, image);
					j += System.currentTimeMillis() - x;
				}
				System.gc();
				for (int a2 = 0; a2 < 10; a2++) {
					long x = System.currentTimeMillis();
					MiscAWT.cache( image, f2 );
					miscJ += System.currentTimeMillis() - x;
				}
				System.gc();
				for (int a2 = 0; a2 < 10; a2++) {
					long x = System.currentTimeMillis();
					Cache.uncache(f1, image);
					uncache += System.currentTimeMillis() - x;
				}
				System.gc();
				for (int a2 = 0; a2 < 10; a2++) {
					long x = System.currentTimeMillis();
					MiscAWT.uncache( image, f2, null );
					miscUncache += System.currentTimeMillis() - x;
				}
				System.out.println("JNI Cache: " + j / 10);
				System.out.println("MiscAWT Cache: " + miscJ / 10);
				System.out.println("JNI Uncache: " + uncache / 10);
				System.out.println("MiscAWT Uncache: " + miscUncache / 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exit explicitly, since the JFrame made for the MediaTracker keeps the AWT thread alive.
		System.exit(0);
	}

	public Cache() {

		JFrame jf = new JFrame();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image i = tk.getImage(com.t4l.io.jni.Cache.class
				.getResource("img2.jpg"));
		MediaTracker m = new MediaTracker(jf);
		m.addImage(i, 0);
		try {
			// waitForAll blocks until img2.jpg is fully decoded, so the width and height read next
			// are real rather than -1.
			m.waitForAll();
		} catch (Exception e) {
			throw new RuntimeException("Image not loaded.");
		}
		int w, h;
		w = i.getWidth(null);
		h = i.getHeight(null);
		BufferedImage image = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(i, 0, 0, null);
		g2.dispose();

		w = image.getWidth();
		h = image.getHeight();
		WritableRaster raster = image.getRaster();
		int[] savePixels = new int[w * h];
		// savePixels is a copy of the pixels, so the zero-fill later leaves the displayed original
		// untouched.
		raster.getDataElements(0, 0, w, h, savePixels);

		try {
			File tempFile = File.createTempFile("cache", ".tmp");
			long x = System.currentTimeMillis();
			Cache.cache(tempFile.getAbsolutePath(), savePixels, w, h);
			System.out.println("Cache: " + (System.currentTimeMillis() - x));
			// Clearing the array means the second image can only show what uncache read back from
			// the file.
			Arrays.fill(savePixels, 0);
			x = System.currentTimeMillis();
			Cache.uncache(tempFile.getAbsolutePath(), savePixels, w, h);
			System.out.println("Uncache: " + (System.currentTimeMillis() - x));

			BufferedImage uncachedImage = new BufferedImage(image.getWidth(),
					image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			raster = uncachedImage.getRaster();
			raster.setDataElements(0, 0, w, h, savePixels);

			JTabbedPane tabs = new JTabbedPane();
			tabs.add(new ImagePanel(this, image), "Cached");
			tabs.add(new ImagePanel(this, uncachedImage), "Uncached");
			jf.getContentPane().add(tabs);
			jf.pack();
			jf.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class ImagePanel extends JPanel {

		BufferedImage bi;

		final Cache owner;

		public ImagePanel(Cache owner, BufferedImage bi) {
			this.owner = owner;
			this.bi = bi;
			// The preferred size matches the image, so pack sizes the frame to show it whole.
			setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.drawImage(bi, 0, 0, null);
		}
	}
}
