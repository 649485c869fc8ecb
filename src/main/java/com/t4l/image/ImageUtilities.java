package com.t4l.image;

import com.t4l.io.MiscIO;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

/**
 * Static helpers for images: a pool of reusable BufferedImages
 * (<code>checkoutImage</code>/<code>checkinImage</code>), and reading and
 * writing image files through the registered <code>ImageToolkit</code>s, with
 * <code>javax.imageio</code> for any type no toolkit handles.
 */
public class ImageUtilities {

	/**
	 * The key images are pooled under: the size and type of an image, and the time
	 * the key was made.
	 */
	public static class ImageKey {
		public final int w, h, type;

		public final long time = System.currentTimeMillis();

		public ImageKey(int w, int h, int type) {
			this.w = w;
			this.h = h;
			this.type = type;
		}

		public ImageKey(BufferedImage bi) {
			this(bi.getWidth(), bi.getHeight(), bi.getType());
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ImageKey))
				return false;
			ImageKey k = (ImageKey) obj;
			return k.w == w && k.h == h && k.type == type;
		}

		public int hashCode() {
			return (w * 31 + h) * 31 + type;
		}

		public String toString() {
			return "ImageKey[" + w + "x" + h + ", type=" + type + "]";
		}
	}

	/**
	 * Maps an image type (Integer) to the transparency (Integer) used to create a
	 * screen-compatible image of that type, or null to create plain images.
	 */
	public static Hashtable compatibleImageTable;

	/** The screen's graphics configuration, or null when headless. */
	public static GraphicsConfiguration gc;

	private static ImageFactory factory;

	private static final Vector toolkits = new Vector();

	private static boolean initialized = false;

	/** Recently read files: path -> SoftReference of a CachedImage. */
	private static final Hashtable fileCache = new Hashtable();

	private static class CachedImage {
		long modified;

		BufferedImage image;
	}

	/**
	 * Registers the image toolkits (JPEG, GIF, TIFF, PNG). Toolkits that cannot be
	 * loaded are skipped.
	 * 
	 * @param useCompatibleImages
	 *          true to let <code>checkoutImage</code> create images compatible
	 *          with the screen where that gives the requested type.
	 */
	public static synchronized void initialize(boolean useCompatibleImages) {
		// The flag is set before the toolkits load, so the list is built only once, even if a
		// toolkit's class calls back in here while it loads.
		if (!initialized) {
			initialized = true;
			String[] names = new String[] { "com.t4l.image.JpegImageToolkit", "com.t4l.image.SuperGifImageToolkit",
					"com.t4l.image.TiffImageToolkit", "com.t4l.image.PngImageToolkit" };
			// Each toolkit is inserted at the front, so the last name here ("Png") is asked first
			// and "Jpeg" last.
			for (int a = 0; a < names.length; a++) {
				try {
					Class c = Class.forName(names[a]);
					addImageToolkit((ImageToolkit) c.getDeclaredConstructor().newInstance());
				} catch (Throwable t) {
					// toolkit not available
				}
			}
		}
		// This runs apart from the flag, so a later call with true can still build the table. On
		// failure both stay null, and a later call tries again.
		if (useCompatibleImages && compatibleImageTable == null && !GraphicsEnvironment.isHeadless()) {
			try {
				gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
						.getDefaultConfiguration();
				Hashtable table = new Hashtable();
				int[] types = new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB };
				int[] transparency = new int[] { Transparency.OPAQUE, Transparency.TRANSLUCENT };
				for (int a = 0; a < types.length; a++) {
					// A 1x1 image is enough to learn which type the screen gives for this
					// transparency.
					BufferedImage bi = gc.createCompatibleImage(1, 1, transparency[a]);
					// only used where the screen gives exactly the type asked for
					if (bi.getType() == types[a])
						table.put(new Integer(types[a]), new Integer(transparency[a]));
				}
				compatibleImageTable = table;
			} catch (Throwable t) {
				gc = null;
				compatibleImageTable = null;
			}
		}
	}

	/**
	 * The unlocked check only skips the lock once the list is built. The synchronized overload
	 * checks the flag again.
	 */
	private static void initialize() {
		if (!initialized)
			initialize(false);
	}

	/** Adds a toolkit; it is asked before the ones added earlier. */
	public static void addImageToolkit(ImageToolkit toolkit) {
		synchronized (toolkits) {
			toolkits.insertElementAt(toolkit, 0);
		}
	}

	private static ImageToolkit[] getToolkits() {
		initialize();
		synchronized (toolkits) {
			// A copy is returned so callers can loop over it without the lock, and toolkits added
			// meanwhile do not change it.
			return (ImageToolkit[]) toolkits.toArray(new ImageToolkit[toolkits.size()]);
		}
	}

	/**
	 * Types are compared ignoring case, so "JPG" matches "jpg". A null list or type never matches.
	 */
	private static boolean contains(String[] list, String type) {
		if (list == null || type == null)
			return false;
		for (int a = 0; a < list.length; a++)
			if (list[a].equalsIgnoreCase(type))
				return true;
		return false;
	}

	private static String getSuffix(String name) {
		return MiscIO.getSuffix(name).toLowerCase();
	}

	private static String[] imageIOReadable() {
		String[] s = ImageIO.getReaderFileSuffixes();
		return s == null ? new String[0] : s;
	}

	// ////////////////////////////////////////////////////////////////////
	// Types

	/** Whether an image of this file type (a suffix such as "png") can be read. */
	public static boolean supportsReadingFileType(String type) {
		if (type == null)
			return false;
		ImageToolkit[] t = getToolkits();
		for (int a = 0; a < t.length; a++)
			if (contains(t[a].getReadableFileTypes(), type))
				return true;
		// Toolkits are asked first. ImageIO is the fallback for any suffix none of them reads.
		return contains(imageIOReadable(), type);
	}

	/** All the file types that can be written, in lower case. */
	public static String[] getWriteableFileTypes() {
		// Toolkit types come first, in the order the toolkits are asked, then ImageIO's. Each type
		// is listed once, in lower case.
		Vector v = new Vector();
		ImageToolkit[] t = getToolkits();
		for (int a = 0; a < t.length; a++) {
			String[] s = t[a].getWriteableFileTypes();
			for (int b = 0; s != null && b < s.length; b++)
				if (!v.contains(s[b].toLowerCase()))
					v.add(s[b].toLowerCase());
		}
		String[] s = ImageIO.getWriterFileSuffixes();
		for (int b = 0; s != null && b < s.length; b++)
			if (!v.contains(s[b].toLowerCase()))
				v.add(s[b].toLowerCase());
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Whether this file is an image that can be read, judged by its suffix. */
	public static boolean accepts(File file) {
		if (file == null || file.isDirectory())
			return false;
		return supportsReadingFileType(getSuffix(file.getName()));
	}

	/** Whether this URL names an image that can be read, judged by its suffix. */
	public static boolean accepts(URL url) {
		if (url == null)
			return false;
		return supportsReadingFileType(getSuffix(url.getPath()));
	}

	/** A filter that accepts the image files that can be read. */
	public static FilenameFilter getFilenameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return supportsReadingFileType(getSuffix(name));
			}
		};
	}

	// ////////////////////////////////////////////////////////////////////
	// The image pool

	private static synchronized ImageFactory getFactory() {
		if (factory == null)
			factory = new ImageFactory();
		return factory;
	}

	/** Takes an ARGB image of this size from the pool; its pixels are undefined. */
	public static BufferedImage checkoutImage(int w, int h) {
		return getFactory().checkoutImage(w, h);
	}

	/** Takes an image of this size and type from the pool; its pixels are undefined. */
	public static BufferedImage checkoutImage(int w, int h, int type) {
		return getFactory().checkoutImage(w, h, type);
	}

	/**
	 * Takes an image of this size and type from the pool.
	 * 
	 * @param clear
	 *          true to make every pixel transparent.
	 */
	public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		return getFactory().checkoutImage(w, h, type, clear);
	}

	/** Gives an image back to the pool; null is ignored. */
	public static void checkinImage(BufferedImage image) {
		if (image == null)
			return;
		getFactory().checkinImage(image);
	}

	/** Makes every pixel transparent. */
	public static void clearImage(BufferedImage bi) {
		if (bi == null)
			return;
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fill(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
		g.dispose();
	}

	// ////////////////////////////////////////////////////////////////////
	// Creating images

	/** A new ARGB image. */
	public static BufferedImage createBufferedImage(int w, int h) {
		return createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
	}

	/**
	 * A new image outside the pool.
	 * 
	 * @param clear
	 *          true to make every pixel transparent (a new image already is; kept
	 *          for callers that state it).
	 */
	public static BufferedImage createBufferedImage(int w, int h, int type, boolean clear) {
		// BufferedImage refuses a size of 0 or less, so each side is at least 1: a 0x10 request
		// gives 1x10.
		BufferedImage bi = new BufferedImage(Math.max(1, w), Math.max(1, h), type);
		return bi;
	}

	/** An ARGB copy of the image, or null if the image is null or cannot be loaded. */
	public static BufferedImage createBufferedImage(Image image) {
		if (image == null)
			return null;
		// An image that is not a BufferedImage may still be loading, with a width of -1 until it
		// is known. This blocks until loading ends.
		if (!isLoaded(image))
			return null;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/** Reads an image resource, or null. */
	public static BufferedImage createBufferedImage(URL url) {
		return getBufferedImage(url);
	}

	/** Reads an image file, or null. */
	public static BufferedImage createBufferedImage(File file) {
		return getBufferedImage(file, false);
	}

	/**
	 * Decodes image data.
	 * 
	 * @param type
	 *          the file type of the data, such as "jpeg" or "png".
	 */
	public static BufferedImage createBufferedImage(byte[] data, String type) {
		if (data == null)
			return null;
		ImageToolkit[] t = getToolkits();
		for (int a = 0; a < t.length; a++) {
			// A toolkit that throws or gives null is passed over, and the next toolkit, then
			// ImageIO, is tried.
			if (contains(t[a].getReadableFileTypes(), type)) {
				try {
					BufferedImage bi = toBufferedImage(t[a].createImage(data, type));
					if (bi != null)
						return bi;
				} catch (Exception e) {
				}
			}
		}
		try {
			// ImageIO.read gives null when no reader knows the data, and that null is returned.
			return toBufferedImage(ImageIO.read(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Turns an image read by a toolkit or ImageIO into an ARGB or RGB image whose
	 * pixels are ints, as the rest of the program expects.
	 */
	private static BufferedImage toBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) image;
			// Any other type, TYPE_INT_RGB aside, is redrawn as a new TYPE_INT_ARGB image.
			if (bi.getType() == BufferedImage.TYPE_INT_ARGB || bi.getType() == BufferedImage.TYPE_INT_RGB)
				return bi;
		}
		return createBufferedImage(image);
	}

	/**
	 * A copy of the image scaled down, keeping its proportions, so it fits in
	 * maxWidth x maxHeight (for example 4000x1000 in 1000x1000 gives 1000x250).
	 * An image that already fits is returned as it is.
	 */
	public static BufferedImage createScaledImage(BufferedImage bi, int maxWidth, int maxHeight) {
		// The scale is capped at 1, so an image is never enlarged.
		double scale = Math.min(1, Math.min((double) maxWidth / bi.getWidth(), (double) maxHeight / bi.getHeight()));
		if (scale >= 1)
			return bi;
		// Rounded, and at least 1 pixel: 1000x1 fitted in 100x100 gives scale 0.1 and 100x1, not
		// 100x0.
		int w = Math.max(1, (int) (bi.getWidth() * scale + .5));
		int h = Math.max(1, (int) (bi.getHeight() * scale + .5));
		int type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
		// halving steps first keep detail when shrinking a lot
		BufferedImage src = bi;
		// Each pass halves both sides while the half is still no smaller than the target. For
		// 4000x1000 to 1000x250 it gives 2000x500, then 1000x250, and the final draw copies that
		// at the same size.
		while (src.getWidth() / 2 >= w && src.getHeight() / 2 >= h) {
			BufferedImage half = new BufferedImage(src.getWidth() / 2, src.getHeight() / 2, type);
			Graphics2D g2 = half.createGraphics();
			g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
					java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(src, 0, 0, half.getWidth(), half.getHeight(), null);
			g2.dispose();
			src = half;
		}
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** Makes sure the image's pixels are not premultiplied. */
	public static void coerceImage(BufferedImage bi) {
		if (bi != null && bi.isAlphaPremultiplied())
			bi.coerceData(false);
	}

	/**
	 * For Mac OS X 10.4: marks the image's pixels as changed so Java2D stops using
	 * a stale accelerated copy of them.
	 */
	public static void prepImageForTiger(BufferedImage bi) {
		if (bi == null || bi.getWidth() == 0 || bi.getHeight() == 0)
			return;
		// Writing back the same value leaves the picture unchanged but marks its pixels as
		// changed.
		bi.setRGB(0, 0, bi.getRGB(0, 0));
	}

	/**
	 * MediaTracker needs a Component. This one is never shown and only serves as that argument.
	 */
	private static final Component trackerComponent = new Component() {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Waits until the image is fully loaded.
	 * 
	 * @return true if the image loaded, false if it failed.
	 */
	public static boolean isLoaded(Image image) {
		if (image == null)
			return false;
		if (image instanceof BufferedImage)
			return true;
		MediaTracker tracker = new MediaTracker(trackerComponent);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			return false;
		}
		return !tracker.isErrorID(0);
	}

	// ////////////////////////////////////////////////////////////////////
	// Reading

	/** Reads an image file, keeping its pixels for when the file is read again. */
	public static BufferedImage getBufferedImage(File file) {
		return getBufferedImage(file, true);
	}

	/**
	 * Reads an image file.
	 * 
	 * @param useCache
	 *          true to keep the decoded image so reading the unchanged file again
	 *          only copies it; false to decode the file every time.
	 * @return the image, or null if the file cannot be read.
	 */
	public static BufferedImage getBufferedImage(File file, boolean useCache) {
		if (file == null || !file.exists())
			return null;
		String key = file.getAbsolutePath();
		// The cache is keyed by absolute path. An entry counts only while the file's modification
		// time is the same as when it was stored. The soft reference lets the collector drop it
		// when memory runs low.
		if (useCache) {
			SoftReference ref = (SoftReference) fileCache.get(key);
			CachedImage c = ref == null ? null : (CachedImage) ref.get();
			if (c != null && c.modified == file.lastModified())
				return copy(c.image);
		}
		String type = getSuffix(file.getName());
		BufferedImage bi = null;
		ImageToolkit[] t = getToolkits();
		// The loop stops at the first toolkit that gives an image. Throwable is caught, so even an
		// Error from one toolkit falls through to the next and then to ImageIO.
		for (int a = 0; a < t.length && bi == null; a++) {
			if (contains(t[a].getReadableFileTypes(), type)) {
				try {
					bi = toBufferedImage(t[a].createImage(file, type));
				} catch (Throwable e) {
				}
			}
		}
		if (bi == null) {
			try {
				bi = toBufferedImage(ImageIO.read(file));
			} catch (IOException e) {
				return null;
			}
		}
		// A null result is never cached, so an unreadable file is decoded again on every call.
		if (bi != null && useCache) {
			CachedImage c = new CachedImage();
			c.modified = file.lastModified();
			// The cache keeps its own copy, apart from the image returned to the caller.
			c.image = copy(bi);
			fileCache.put(key, new SoftReference(c));
		}
		return bi;
	}

	private static BufferedImage copy(BufferedImage bi) {
		// Only images from toBufferedImage are copied here. Their type is always TYPE_INT_ARGB or
		// TYPE_INT_RGB, which this constructor accepts.
		BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
		Graphics2D g = c.createGraphics();
		// Src copies alpha exactly, rather than blending onto the new image's transparent pixels.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return c;
	}

	/** Reads an image from a URL, or returns null. */
	public static BufferedImage getBufferedImage(URL url) {
		if (url == null)
			return null;
		// A "file" URL is read as a file, uncached. Its result, even null, is returned as is. Only
		// a URL that cannot become a File, where toURI or new File throws, goes on to the stream
		// below.
		if ("file".equals(url.getProtocol())) {
			try {
				return getBufferedImage(new File(url.toURI()), false);
			} catch (Exception e) {
			}
		}
		try {
			InputStream in = url.openStream();
			try {
				// The suffix of the URL path picks the toolkit. With none matching, ImageIO reads
				// the bytes instead.
				return createBufferedImage(readAll(in), getSuffix(url.getPath()));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		return out.toByteArray();
	}

	/**
	 * Reads an image resource or file by name: a class path resource first, then a
	 * file path.
	 */
	public static Image getImage(String name) {
		if (name == null)
			return null;
		// Class.getResource takes a name without a leading "/" relative to this class's package.
		// The class loader takes names from the root and needs the leading "/" removed.
		URL url = ImageUtilities.class.getResource(name);
		if (url == null)
			url = ImageUtilities.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
		if (url != null)
			return getBufferedImage(url);
		return getBufferedImage(new File(name));
	}

	/** An icon of an image resource, or null if it cannot be read. */
	public static ImageIcon getIcon(URL url) {
		BufferedImage bi = getBufferedImage(url);
		if (bi == null)
			return null;
		return new ImageIcon(bi);
	}

	/** The system's icon of a file. */
	public static Icon getFileIcon(File file) {
		if (file == null)
			return null;
		try {
			return FileSystemView.getFileSystemView().getSystemIcon(file);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Reads an image stored as an entry of a zip file (such as a site file's
	 * "preview.png").
	 * 
	 * @return the image, or null if the entry is absent or unreadable.
	 */
	public static BufferedImage getEntryImage(URL zip, String entryName) {
		if (zip == null || entryName == null)
			return null;
		try {
			InputStream in0 = zip.openStream();
			ZipInputStream in = new ZipInputStream(in0);
			try {
				ZipEntry e;
				while ((e = in.getNextEntry()) != null) {
					String name = e.getName();
					// The entry matches by its whole name or as the last part of a path, so
					// "preview.png" also finds "a/preview.png". The first match wins, and the
					// finally still closes the stream on that return.
					if (name.equals(entryName) || name.endsWith("/" + entryName)) {
						return createBufferedImage(readAll(in), getSuffix(name));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** The preview image stored inside a file (a zip with "preview.png"), or null. */
	public static BufferedImage getPreviewImage(File file) {
		if (file == null || !file.isFile())
			return null;
		try {
			return getPreviewImage(file.toURI().toURL());
		} catch (IOException e) {
			return null;
		}
	}

	/** The preview image stored inside a file (a zip with "preview.png"), or null. */
	public static BufferedImage getPreviewImage(URL url) {
		return getEntryImage(url, "preview.png");
	}

	/**
	 * An image file beside the given file that previews it: the same name with an
	 * image suffix, such as "sound.wav" -> "sound.png" or "sound.wav.png".
	 * 
	 * @return the preview file, or null.
	 */
	public static File getPreviewFile(File file) {
		if (file == null)
			return null;
		File dir = file.getParentFile();
		String name = file.getName();
		int i = name.lastIndexOf('.');
		// With i > 0, a name that starts with its only dot, such as ".png", keeps the whole name
		// as the base.
		String base = i > 0 ? name.substring(0, i) : name;
		String[] suffixes = new String[] { "png", "jpg", "jpeg", "gif" };
		// Suffixes are tried in this order. For each one, "sound.png" is tried before
		// "sound.wav.png".
		for (int a = 0; a < suffixes.length; a++) {
			File[] f = new File[] { new File(dir, base + "." + suffixes[a]), new File(dir, name + "." + suffixes[a]) };
			for (int b = 0; b < f.length; b++)
				if (!f[b].equals(file) && f[b].isFile())
					return f[b];
		}
		return null;
	}

	/** A preview image file beside the file the URL names, for "file" URLs; or null. */
	public static File getPreviewFile(URL url) {
		if (url == null || !"file".equals(url.getProtocol()))
			return null;
		try {
			return getPreviewFile(new File(url.toURI()));
		} catch (Exception e) {
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Writing

	/**
	 * Writes an image through the toolkit that writes this type.
	 * 
	 * @param type
	 *          the file type, such as "png" or "JPG".
	 * @param settings
	 *          the toolkit's settings, or null for its default ones.
	 * @throws IOException
	 *           if the image cannot be written.
	 */
	public static void writeImage(BufferedImage bi, OutputStream out, String type, Object settings) throws IOException {
		String error = null;
		ImageToolkit[] t = getToolkits();
		// Each toolkit that writes the type is tried in order, and the first success returns. If
		// all fail, the error of the last one is thrown. ImageIO is tried only when no toolkit
		// claims the type.
		for (int a = 0; a < t.length; a++) {
			if (contains(t[a].getWriteableFileTypes(), type)) {
				error = t[a].writeImage(new BufferedImagePaintable(bi), out, type.toLowerCase(), settings);
				if (error == null)
					return;
			}
		}
		if (error != null)
			throw new IOException(error);
		// ImageIO.write returns false when it has no writer for the format.
		if (!ImageIO.write(opaqueIfNeeded(bi, type), type.toLowerCase(), out))
			throw new IOException("No writer is available for \"" + type + "\" images.");
	}

	/** Formats without alpha (bmp, wbmp, jpeg) refuse ARGB images in ImageIO. */
	private static BufferedImage opaqueIfNeeded(BufferedImage bi, String type) {
		if (!bi.getColorModel().hasAlpha())
			return bi;
		String t = type.toLowerCase();
		if (t.equals("png") || t.equals("gif") || t.equals("tif") || t.equals("tiff"))
			return bi;
		// Transparent areas are flattened onto white.
		BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return rgb;
	}

	/**
	 * The image of a paintable for a toolkit to encode: a BufferedImagePaintable's
	 * own image, or else the paintable painted into a new image (on the background
	 * color, or transparent if it is null).
	 */
	static BufferedImage paint(com.t4l.awt.Paintable p, java.awt.Color background) {
		if (p instanceof BufferedImagePaintable && ((BufferedImagePaintable) p).image != null) {
			BufferedImage bi = ((BufferedImagePaintable) p).image;
			// The paintable's own image is returned, not a copy, when no background is asked for
			// or it has no alpha. Otherwise it is painted over the background.
			if (background == null || !bi.getColorModel().hasAlpha())
				return bi;
		}
		int type = background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		// Each side is at least 1, because BufferedImage refuses a size of 0.
		BufferedImage bi = new BufferedImage(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()), type);
		Graphics2D g = bi.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		p.paint(g, true);
		g.dispose();
		return bi;
	}

	/** Reads an image with ImageIO from a stream, or returns null. */
	static BufferedImage read(InputStream in) throws IOException {
		return toBufferedImage(ImageIO.read(in));
	}

	/**
	 * Writes an image file.
	 * 
	 * @return null when the file was written, or else a message that explains the
	 *         failure.
	 */
	public static String writeImage(BufferedImage bi, File file, String type, Object settings) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				writeImage(bi, out, type, settings);
			} finally {
				// The stream is closed even when writing throws. The exception then reaches the
				// catch below.
				out.close();
			}
			return null;
		} catch (IOException e) {
			// Some IOExceptions carry no message, and their toString is used so null still means
			// success.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}
}
