/*
 * Wraps a BufferedImage as a member of the visual canvas. The full-size pixels (image) and an
 * optional smaller on-screen preview (resampledImage) can each be in memory or written to cache
 * files whose paths are kept as values. Most methods that touch pixels first load them through
 * getInternalBufferedImage, work on them, and then call cache again if they were cached before, so
 * the memory state is put back. Values are looked up per mouse mode (normal, rollover, pressed),
 * with most keys falling back to the normal mode. The image can be written out as an XML resource
 * or as HTML plus one image resource per mouse state.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.job.BackgroundJobManager;
import com.t4l.job.Job;
import com.t4l.job.RenderJob;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.tree.TreeNode;

/**
 * A visual member that displays a buffered image.
 */
public class VisualImage extends VisualMember implements Flippable,
		HasBufferedImage, Serializable {
	/**
	 * Shared by every instance; isResizingForSelection returns it unchanged whichever image it is
	 * called on.
	 */
	public static boolean RESIZE_IMAGES_FOR_SELECTION;

	public boolean isResizingForSelection() {
		return RESIZE_IMAGES_FOR_SELECTION;
	}

	/**
	 * Merges the given members into this image. If the flag is set, then the
	 * opacity, visibility and shadow of this image are ignored while merging and
	 * restored afterwards.
	 * 
	 * @param m
	 *          the selection of members to merge with this image.
	 * @param dontChangeOpacityAndShadow
	 *          true if the opacity and shadow info should be ignored
	 */
	public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow) {
		// Passes false for cropToImage, so the image may grow to cover members that lie outside
		// it.
		merge(m, dontChangeOpacityAndShadow, false);
	}

	/**
	 * Merges the given members into this image. If the flag is set, then the
	 * opacity, visibility and shadow of this image are ignored while merging and
	 * restored afterwards.
	 * 
	 * @param m
	 *          the selection of members to merge with this image.
	 * @param dontChangeOpacityAndShadow
	 *          true if the opacity and shadow info should be ignored
	 * @param cropToImage
	 *          true to draw into the existing image instead of growing it
	 */
	public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow,
			boolean cropToImage) {

		// when merging, we should keep the data in cache if its in cache
		boolean wasCached = isCached();

		// merge the array of m's with this VisualMember[]
		VisualMember[] members = new VisualMember[m.length + 1];
		// The given members are shifted to index 1 and up so that this image sits at index 0 and
		// is painted first, underneath them.
		System.arraycopy(m, 0, members, 1, m.length);
		members[0] = this;
		// The current alpha, shadow and visibility are saved so they can be put back after the
		// merge when the flag is set.
		float originalAlpha = getAlpha();
		boolean wasShadowActive = isShadowActive();
		boolean wasVisible = isVisible();
		if (dontChangeOpacityAndShadow) {
			setAlpha(1);
			setVisible(true);
			setShadowActive(false);
		}

		// Bounding box of every member, this image included, in canvas coordinates.
		Rectangle2D memberBounds = MiscAWT.getBounds(members);
		Rectangle2D imageBounds = getBounds();

		BufferedImage bi;

		Rectangle2D union = imageBounds.createUnion(memberBounds);
		boolean newImage = false;

		// Draws into the existing pixels when cropping is asked for or when nothing lies outside
		// the image. Example: an image at (0,0,100,100) and a member at (10,10,20,20) give a union
		// equal to the image bounds, so no new buffer is made.
		if (cropToImage || union.equals(imageBounds)) {
			// Drawing in place is only done when there is no transform, because the graphics below
			// is only translated by the bounds origin and existing pixels must map one-to-one onto
			// canvas coordinates.
			if (getTransform().isIdentity()) {
				bi = getInternalBufferedImage();
				// This image is left out of the list because its pixels are already in bi.
				members = m;
				if (OSTricks.usingTiger) {
					ImageUtilities.prepImageForTiger(bi);
				}
			} else {
				newImage = true;
				// Adding .5 before the int cast rounds to the nearest pixel, so a width of 99.6
				// gives a 100-pixel buffer.
				bi = ImageUtilities.createBufferedImage(
						(int) (memberBounds.getWidth() + .5), (int) (memberBounds
								.getHeight() + .5), BufferedImage.TYPE_INT_ARGB, true);
				// Marks the buffer as not handed out, so cacheOriginal may return it to
				// ImageUtilities.checkinImage once it is dropped.
				imageOnlyUsedInternally = true;
			}
		} else {
			newImage = true;
			bi = ImageUtilities.createBufferedImage(
					(int) (memberBounds.getWidth() + .5), (int) (memberBounds
							.getHeight() + .5), BufferedImage.TYPE_INT_ARGB, true);
			imageOnlyUsedInternally = true;
		}

		// Translating by minus the origin maps canvas coordinates into the buffer. Example: with
		// memberBounds at x = -20, a member at x = -20 lands on column 0.
		Graphics2D g = bi.createGraphics();
		if (newImage)
			g.translate(-memberBounds.getX(), -memberBounds.getY());
		else
			g.translate(-imageBounds.getX(), -imageBounds.getY());

		// This image is only found in the list while drawing in place if the caller passed it in
		// m; it then gets the three-argument paint, while every other member gets the two-argument
		// one.
		for (int i = 0; i < members.length; i++)
			if (members[i] == this && !newImage)
				members[i].paint(g, false, false);
			else
				members[i].paint(g, false);

		g.dispose();

		// A new buffer takes over the geometry: bounds at the member origin with the buffer's
		// size, full cropping, no transform and no clipping, since any old transform was already
		// painted into the pixels.
		if (newImage) {
			ImageUtilities.coerceImage(bi);
			setBounds(new Rectangle2D.Double(memberBounds.getX(), memberBounds
					.getY(), bi.getWidth(), bi.getHeight()));
			setCroppingBounds(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			setTransform(new AffineTransform());
			setClipping(null);
		}

		// Passing the same object that is already held takes the change path, which drops the
		// stale preview; a new object replaces the image.
		setInternalBufferedImage(bi);

		// With the flag, the saved alpha, shadow and visibility are put back; without it, the
		// image ends up visible, fully opaque and without a shadow.
		if (dontChangeOpacityAndShadow) {
			setShadowActive(wasShadowActive);
			setAlpha(originalAlpha);
			setVisible(wasVisible);
		} else {
			setVisible(true);
			setShadowActive(false);
			setAlpha(1);
		}
		setTransform(new AffineTransform());

		// Writes the new pixels back to the cache so the merge does not leave them in memory when
		// they were not in memory before.
		if (wasCached)
			cache();
	}

	/**
	 * Grows the canvas to cover the given rectangles without changing what the image shows. An
	 * empty array does nothing, and so do rectangles already inside the transformed bounds.
	 * Example: with bounds (0,0,100,100) and one rectangle (90,90,30,30), the area becomes
	 * (0,0,120,120), a 120x120 buffer is checked out, and the old pixels are painted at their old
	 * place.
	 */
	public void merge(Rectangle2D[] r) {
		if (r.length == 0)
			return;
		Rectangle2D area = (Rectangle2D) r[0].clone();
		for (int i = 1; i < r.length; i++)
			area.add(r[i]);
		// don't resize if it contains the bounds
		if (getBounds().contains(area))
			return;
		// The new canvas also covers the old transformed bounds, so no existing pixels are cut
		// off.
		area.add(getBounds());
		// The union is turned into a whole-pixel Rectangle so it can size the new buffer.
		Rectangle rounded = MiscAWT.round(area, true);
		// The buffer comes from the ImageUtilities pool, which is why imageOnlyUsedInternally is
		// set below so cacheOriginal can check it back in.
		BufferedImage bi = ImageUtilities.checkoutImage(rounded.width, rounded.height,
				BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		BufferedImage source = getInternalBufferedImage();
		// The new origin is moved to 0,0 and then the current transform is applied, so the old
		// pixels are drawn where they appeared on screen; the transform is therefore reset to
		// identity at the end.
		g.translate(-rounded.x, -rounded.y);
		g.transform(getTransform());
		drawImage(g, source, getBounds(false), null);
		g.dispose();
		ImageUtilities.coerceImage(bi);
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		setBounds(rounded);
		setCroppingBounds(new Rectangle(0, 0, rounded.width, rounded.height));
		setTransform(new AffineTransform());
	}

	/**
	 * Clears the whole image to transparent.
	 */
	public void clear() {
		// AlphaComposite.Clear sets every pixel to fully transparent whatever the paint. Handing
		// back the same object then drops the preview and marks the pixels as needing to be cached
		// again.
		BufferedImage bi = getInternalBufferedImage();
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

		g.dispose();
		setInternalBufferedImage(bi);
	}

	/**
	 * When null, the BufferedImage constructor never scales images down.
	 */
	public static Dimension MAX_DIMENSION = null;
	/**
	 * Read only by the file constructor: when false, a scaled-down image is compared with the
	 * source file and may be replaced by the full-size pixels.
	 */
	public static boolean MAX_DIMENSION_ENFORCED = true;

	/**
	 * When false, resampleCachedPreview returns at once and no preview is ever built.
	 */
	public static boolean ENABLE_RESAMPLING = true;
	/**
	 * Full-size pixel size, set whenever a new image is installed; used to clamp cropping bounds
	 * and to map them onto the preview.
	 */
	private transient int imageWidth;
	private transient int imageHeight;
	/**
	 * True while the buffer has not been handed to outside code; only then does cacheOriginal
	 * return it to the ImageUtilities pool.
	 */
	transient private boolean imageOnlyUsedInternally = false;

	/**
	 * Transient key holding the timestamp of the newest resample request, so older queued jobs can
	 * tell they are out of date.
	 */
	private static final String LAST_RESAMPLE_REQUESTED = "LAST RESAMPLE REQUESTED";
	/**
	 * Size of the last preview that was built; -1 means there is none.
	 */
	transient private int lastResampledHeight = -1;
	transient private int lastResampledWidth = -1;

	/**
	 * Builds the preview at the size the image takes on screen. The constructor records its
	 * timestamp as the newest request.
	 */
	class ResampleJob implements RenderJob {
		long myStamp;
		Repaintable repaintable;

		public ResampleJob(Repaintable r) {
			repaintable = r;
			myStamp = System.currentTimeMillis();
			setTransientValue(LAST_RESAMPLE_REQUESTED, new Long(myStamp));
		}

		public void run() {
			Long lastRequested = (Long) getTransientValue(LAST_RESAMPLE_REQUESTED);
			if (lastRequested == null)
				lastRequested = new Long(0);
			long requested = lastRequested.longValue();
			// Only the newest request does any work. Example: jobs made at t=100 and t=105 both
			// store their stamp; when job 100 runs it reads 105 and returns.
			if (requested != myStamp)
				return;
			// The on-screen size is the distance between transformed corners, which also holds
			// under rotation. Example: a 200x100 image scaled by 0.5 gives 100 by 50, and the +1
			// before the cast gives w=101, h=51.
			Rectangle2D r = getBounds(false);
			AffineTransform t = getTransform();
			Point2D p1 = new Point2D.Double(r.getX(), r.getY());
			Point2D p2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
			Point2D p3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
			t.transform(p1, p1);
			t.transform(p2, p2);
			t.transform(p3, p3);
			float width = (float) p1.distance(p2);
			float height = (float) p1.distance(p3);
			int w = (int) (width + 1);
			int h = (int) (height + 1);
			// Nothing to do if a cached preview exists and was built at this same size.
			if (getTransientValue(RESAMPLED_CACHED_IMAGE_PATH) != null
					&& w == lastResampledWidth && h == lastResampledHeight)
				return;
			// The cache state is noted here because getInternalBufferedImage below may load the
			// original into memory.
			boolean wasOriginalCached = isOriginalCached();
			boolean wasResampledCached = isResampledCached();
			BufferedImage bi = getInternalBufferedImage();

			// When the image is shown at full size or larger, a preview would not help, so any
			// preview is dropped along with its path and getResampledImage then returns null,
			// making paintMember use the full image.
			if (w >= bi.getWidth() && h >= bi.getHeight()) {
				cacheResampled();
				setTransientValue(RESAMPLED_CACHED_IMAGE_PATH, null, true);
				lastResampledWidth = -1;
				lastResampledHeight = -1;
			} else {
				BufferedImage scaled = ImageUtilities.checkoutImage(w, h, bi.getType(),
						true);
				Graphics2D g = scaled.createGraphics();
				AffineTransform scale = new AffineTransform();
				// Scales by the float on-screen size over the image size. Example: 400x200 shown
				// at 100x50 gives a factor of 0.25 on both axes.
				scale.scale(width / bi.getWidth(), height / bi.getHeight());
				g.setTransform(scale);
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				resampledImage = scaled;
				lastResampledWidth = scaled.getWidth();
				lastResampledHeight = scaled.getHeight();
			}

			// Puts the original back into the cache if it was there before this job loaded it.
			if (wasOriginalCached)
				cacheOriginal();

			// The new preview is only sent to the cache when both images were cached before the
			// job ran.
			if (wasOriginalCached && wasResampledCached)
				cacheResampled();

			if (repaintable != null)
				repaintable.repaint(VisualImage.this);
		}

		/**
		 * Priority handed to the background job manager for this render job.
		 */
		public int getPriority() {
			return 50;
		}
	}

	/**
	 * Runs the job on the calling thread when blocking is asked for or when there is nothing to
	 * repaint; otherwise it is queued and repaints when done.
	 */
	public void resampleCachedPreview(boolean blocking) {
		if (!ENABLE_RESAMPLING)
			return;
		Repaintable r = getRepaintable();
		Job resampleJob = new ResampleJob(r);
		if (!blocking && r != null)
			BackgroundJobManager.addJob(resampleJob);
		else
			resampleJob.run();
	}

	/**
	 * save runs first so both images are in cache files, and then only the cache path and the size
	 * are written, not the pixels. readObject must read the same fields in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		save();
		super.writeObjectData(out);
		out.writeObject(getValue("cached image path"));
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		super.readObjectData(in);
		setValue("cached image path", (String) in.readObject(), true);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
	}

	/**
	 * Flushes both images so their resources are freed and drops the references.
	 */
	protected void finalize() {
		if (image != null)
			image.flush();
		if (resampledImage != null)
			resampledImage.flush();
		image = null;
		resampledImage = null;
	}

	/**
	 * Set by getOriginalFile to the file's modification time; allocateResource compares against it
	 * before copying the file unchanged.
	 */
	long originalFileModificationTime;

	/**
	 * @return the file that this image originally came from, or null if none is
	 *         known.
	 */
	public File getOriginalFile() {
		// Switches to mode 0 because getValue in other modes returns null for IMAGE_ORIGINAL_FILE
		// unless that mode has its own entry; the caller's mode is set again afterwards.
		int m = getMode();
		setMode(0);
		File f = (File) getTransientValue(IMAGE_ORIGINAL_FILE);
		if (f != null) {
			originalFileModificationTime = f.lastModified();
		}
		setMode(m);
		return f;
	}

	public void setOriginalFile(File f) {
		int m = getMode();
		setMode(0);
		setTransientValue(IMAGE_ORIGINAL_FILE, f, true);
		setMode(m);
	}

	public static final String IMAGE_BOUNDS_KEY = "bounds";
	/**
	 * The transient value key of the cached resampled image path.
	 */
	public static final String RESAMPLED_CACHED_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";
	public static final String CROPPING_BOUNDS_KEY = "cropping bounds";
	public static final String IMAGE_ORIGINAL_FILE = "originalFile";
	public static final String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";
	public static final String IMAGE_ORIGINAL_FILENAME = "originalFileName";
	/**
	 * Full-size pixels; null while they are only in the cache file.
	 */
	BufferedImage image;
	/**
	 * Preview scaled to the on-screen size; null when there is none or it is cached.
	 */
	BufferedImage resampledImage;

	/**
	 * Sets the original name for this image. This affects the file name when
	 * saving HTML code.
	 */
	public void setOriginalFileName(File f) {
		// Stored in mode 0 so that every mode shares the same file name.
		int m = getMode();
		setMode(0);
		if (f != null)
			setValue(IMAGE_ORIGINAL_FILENAME, f.getName());
		else
			setValue(IMAGE_ORIGINAL_FILENAME, null);
		setMode(m);
	}

	/**
	 * @return the original file name of this image, or null if the resource was
	 *         defined programmatically or is otherwise undefined
	 */
	public String getOriginalFileName() {
		int m = getMode();
		setMode(0);
		String s = (String) getValue(IMAGE_ORIGINAL_FILENAME);
		setMode(m);
		return s;
	}

	public BufferedImage getResampledImage() {
		// Loads the preview from its cache file only when a path is recorded. A load failure is
		// logged and leaves null, so callers fall back to the full image.
		if (resampledImage == null
				&& getTransientValue(RESAMPLED_CACHED_IMAGE_PATH) != null) {
			try {
				resampledImage = uncache(null, VisualImage.RESAMPLED_CACHED_IMAGE_PATH);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		return resampledImage;
	}

	/**
	 * Checks for cancellation before and after the slow image load. The image is unlocked
	 * meanwhile because setInternalBufferedImage ignores calls while locked; the URL comes from
	 * the "image" value that loadKeys read from the tag.
	 */
	public VisualImage(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);
		URL url = (URL) getValue("image");
		loadURL(url);
		setLocked(wasLocked);
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
	}

	public boolean canAcceptChild(TreeNode n) {
		// When the global flag is set any child is accepted; otherwise only ImageSelection nodes
		// are.
		if (VisualMember.ALWAYS_ACCEPT_CHILDREN) {
			return true;
		}
		boolean accepts = n instanceof ImageSelection;
		return accepts;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Lists which of mode keys 1 and 2 have their own value tables, naming them rollover and
	 * pressed.
	 */
	public String getDefinedModes() {
		if (hashTables == null) {
			return "There are no defined modes for this image.";
		}
		String s = "Modes defined: ";
		Integer i = new Integer(1);
		if (hashTables.containsKey(i))
			s += " MOUSE_ROLLOVER ";
		i = new Integer(2);
		if (hashTables.containsKey(i))
			s += " MOUSE_PRESSED ";
		return s;
	}

	/**
	 * Fails with a RuntimeException when the URL cannot be decoded as an image. A file: URL is
	 * kept as the original file. If the path lies inside java.io.tmpdir, that file itself serves
	 * as the cache file and nothing is written; otherwise save writes a cache copy.
	 */
	private void loadURL(URL url) {
		BufferedImage bi = ImageUtilities.getBufferedImage(url);
		if (bi == null) {
			System.err.println("URL: " + url.toString());
			throw new RuntimeException(
					"I couldn't read an image file.  It's possible that the machine "
							+ "this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		if (url.toString().startsWith("file:")) {
			File file = new File(url.getFile());
			setOriginalFile(file);
		}
		String path = url.getFile();
		// Slashes are turned into the platform separator so the path can be matched against the
		// temp directory string.
		path = MiscIO.replaceText(path, "/", File.separator);
		String tempdir = System.getProperty("java.io.tmpdir");
		if (path.indexOf(tempdir) != -1) {
			setTransientValue("cached image path", path, true);
			needsToCache = false;
		} else {
			System.out.println("\"" + path + "\" \"" + tempdir + "\"");
			save();
		}
	}

	public String getXMLObjectType() {
		return "image";
	}

	/**
	 * Assigns the contents of the given image to this image.
	 * 
	 */
	public void assign(Object c) {
		// Member properties are copied first; a c that is not a VisualImage then raises
		// IllegalArgumentException after they have already been assigned.
		assignMember((VisualMember) c, true);
		// Stores the bounds again through setBounds, which keeps a clone.
		setBounds(getBounds(false));
		// assign the image part
		if (c instanceof VisualImage) {
			VisualImage i = (VisualImage) c;
			i.isCached();
			// This image shares c's cache paths and its BufferedImage objects rather than copying
			// pixels.
			setTransientValue("cached image path", i
					.getTransientValue("cached image path"), true);
			setTransientValue(RESAMPLED_CACHED_IMAGE_PATH, i
					.getTransientValue(RESAMPLED_CACHED_IMAGE_PATH), true);
			image = i.image;
			resampledImage = i.resampledImage;
			imageHeight = i.imageHeight;
			imageWidth = i.imageWidth;
			setOriginalFile(i.getOriginalFile());
			// The needsToCache flag is taken from c only when no in-memory image came with it.
			if (image == null) {
				needsToCache = i.needsToCache;
			}
		} else {
			throw new IllegalArgumentException(
					"Was expecting a VisualImage, instead received a "
							+ c.getClass().getName());
		}
	}

	/**
	 * Writes this image as XML, storing the image data as a resource.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		// Writes an "image" key with the allocated resource name, clears the "image" value, and
		// then lets the superclass write the rest.
		String resourceName = null;

		// are we using the original file?
		// if so, then just use the original file the image came from
		resourceName = allocateResource(rm);
		out.println(offset + "<key>image</key>" + "\n"
				+ offset + "<resource>" + resourceName + "</resource>");
		// clear the image now to save memory
		setValue("image", null, true);
		super.outputXML(out, offset, rm);
	}

	/**
	 * Prefers copying the original file byte for byte when it still exists and is not newer than
	 * the recorded modification time. Otherwise it registers a writer that encodes the current
	 * pixels.
	 */
	private String allocateResource(ResourceManager rm) {
		String resourceName = null;
		if (getOriginalFile() != null && getOriginalFile().exists()
				&& getOriginalFile().lastModified() <= originalFileModificationTime) {
			final File theFile = getOriginalFile();
			resourceName = rm.addUniqueResource(theFile.getName(), new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(theFile, out);
				}

				public boolean isComparable() {
					return true;
				}
			});
		}
		if (resourceName == null) {
			// The extension defaults to png, becomes jpg when ENCODE_AS_JPEG is true, and gives
			// way to the original file name's own suffix. Example: "photo.JPG" gives "JPG".
			String text = "png";
			boolean useJPEG = false;
			if (getTransientValue(VisualImage.ENCODE_AS_JPEG) != null) {
				useJPEG = ((Boolean) getTransientValue(VisualImage.ENCODE_AS_JPEG))
						.booleanValue();
				if (useJPEG)
					text = "jpg";
			}
			if (getOriginalFileName() != null) {
				String name = getOriginalFileName();
				if (name.indexOf(".") > -1) {
					text = name.substring(name.lastIndexOf('.') + 1);
				}
			}
			final String ext = text;
			// The mode is captured now because the writer runs later; it switches to that mode to
			// encode and then switches back.
			final int mousemode = getMode();
			resourceName = rm.addUniqueResource(getName() + "." + ext,
					new EncodedResourceWriter() {
						public boolean isCachingActive() {
							return true;
						}

						public String getSuffix() {
							return ext;
						}

						public String getName() {
							return VisualImage.this.getName();
						}

						/**
						 * Encode the the resource to the specified output stream.
						 * 
						 * @param out
						 *          the destination stream.
						 * @exception IOException
						 *              if the resource writer cannot complete the resource
						 *              writing task.
						 */
						public void encodeResource(OutputStream out) throws IOException {
							int oldMode = getMode();
							setMode(mousemode);
							boolean wasCached = isOriginalCached();
							BufferedImage bi = getInternalBufferedImage();
							ImageUtilities.writeImage(bi, out, ext, null);
							if (wasCached)
								cacheOriginal();
							setMode(oldMode);
						}

						// Once the encoded file is written it becomes the original file, so later
						// exports can copy it.
						public void fileFinished(File file) {
							setOriginalFile(file);
						}

						/**
						 * This resource can be compared to resources of the same XML
						 * object.
						 * 
						 */
						public boolean isComparable() {
							return true;
						}
					});
		}
		return resourceName;
	}

	/**
	 * Two images count as having the same pixels when their cache paths are equal or they hold the
	 * same image object; the superclass then compares everything else.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof VisualImage))
			return false;
		if (object == this)
			return true;
		VisualImage vi = (VisualImage) object;
		// check to see if the image files are the same
		if (vi.getValue("cached image path") == null
				|| getValue("cached image path") == null
				|| !vi.getValue("cached image path").equals(
						getValue("cached image path")))
			if (image == null || vi.image == null || vi.image != image)
				if (image == null || vi.image == null || !vi.image.equals(image))
					return false;
		if (!super.equals(object))
			return false;
		return true;
	}

	/**
	 * The copy constructor shares this image's pixel objects. When that is not wanted, the clone
	 * is cached and, if it was in memory, loaded again, so it holds a newly loaded image instead
	 * of this image's object.
	 */
	public VisualImage clone(boolean pointToSameImage) {
		VisualImage vi = new VisualImage(this);
		if (!pointToSameImage) {
			boolean wasCached = vi.isCached();
			vi.cache();
			if (!wasCached)
				vi.uncache();
		}
		return vi;
	}

	public Object clone() {
		// Sharing only when both images are already cached, meaning no in-memory pixels are held
		// that could be shared.
		return clone(isOriginalCached() && isResampledCached());
	}

	public VisualImage(VisualImage vi) {
		assign(vi);
	}

	boolean imageScaledWhenConstructed = false;
	protected static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";

	/**
	 * Creates an image from the given file.
	 */
	public VisualImage(File file, Cancellable cancellable) {
		// The BufferedImage constructor may scale the image down to MAX_DIMENSION.
		this(ImageUtilities.getBufferedImage(file, false));
		imageOnlyUsedInternally = true;
		setOriginalFileName(file);
		setName(MiscIO.getFileNameWithoutSuffix(file));
		if (imageScaledWhenConstructed) {
			// With enforcement off, the scaled image is encoded in the file's own format and
			// compared with the file's size; if it is not smaller, scaling saved nothing and the
			// full-size file is loaded instead. Example: a 500 KB JPEG whose scaled encoding is
			// 600 KB is reloaded at full size. An encoding failure leaves the scaled image.
			if (MAX_DIMENSION_ENFORCED) {
			} else {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				String ext = dot >= 0 ? name.substring(dot) : "";
				try {
					if (ext.equals(".jpg")
							|| ext.equals(".jpeg")) {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						ImageUtilities.writeImage(getInternalBufferedImage(), buffer,
								"jpg", null);
						buffer.close();
						byte[] bytes = buffer.toByteArray();
						getOriginalFile();
						long originalLength = file.length();
						if (bytes.length >= originalLength)
							imageScaledWhenConstructed = false;
					} else if (ext.equals(".gif")) {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						SuperGifImageToolkit.write(getInternalBufferedImage(), buffer);
						buffer.close();
						byte[] bytes = buffer.toByteArray();
						long originalLength = file.length();
						if (bytes.length >= originalLength)
							imageScaledWhenConstructed = false;
					} else {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						ImageUtilities.writeImage(getInternalBufferedImage(), buffer,
								"png", null);
						buffer.close();
						byte[] bytes = buffer.toByteArray();
						long originalLength = file.length();
						if (bytes.length >= originalLength)
							imageScaledWhenConstructed = false;
					}
				} catch (Exception e) {
				}
				if (!imageScaledWhenConstructed) {
					BufferedImage bi = ImageUtilities.getBufferedImage(file, false);
					setInternalBufferedImage(bi);
					imageOnlyUsedInternally = true;
					save();
					setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
					setCroppingBounds(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
				}
			}
		}
		// Must come after any setInternalBufferedImage call, which clears the original file; it is
		// only set when the pixels really are the file's own.
		if (!imageScaledWhenConstructed)
			setOriginalFile(file);
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
	}

	/**
	 * Creates an image from the given buffered image.
	 */
	public VisualImage(BufferedImage bi) {
		this(bi, false);
	}

	/**
	 * Creates an image from the given buffered image, scaling it down if it
	 * exceeds MAX_DIMENSION.
	 */
	public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
		// Throws NullPointerException with a message for a missing image. Images larger than
		// MAX_DIMENSION on either axis are scaled through ImageUtilities before they are
		// installed.
		if (bi == null)
			throw new NullPointerException("The selected image could not be opened.");
		if (MAX_DIMENSION != null) {
			if (bi.getWidth() > MAX_DIMENSION.width
					|| bi.getHeight() > MAX_DIMENSION.height) {
				imageScaledWhenConstructed = true;
				imageOnlyUsedInternally = true;
				bi = ImageUtilities
						.createScaledImage(bi, MAX_DIMENSION.width, MAX_DIMENSION.height);
			}
		}
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG, new Boolean(encodeAsJPEG));
		// Writes the pixels to the cache right away; bounds and cropping then cover the whole
		// image at the origin.
		save();
		setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
		setCroppingBounds(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
	}

	protected VisualImage() {
		// A 1x1 ARGB image acts as the initial content.
		this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
	}

	public java.awt.Rectangle getCroppingBounds() {
		// A stored Rectangle is returned as is. Any other Rectangle2D is rounded and clamped to
		// the image, then stored. Example: (10.4,20.6,50.5,30) on a 100x100 image gives
		// (10,21,51,30). With no stored value the result is an empty rectangle at the far corner.
		Rectangle2D r = (Rectangle2D) getValue(CROPPING_BOUNDS_KEY);
		Rectangle r2 = null;
		if (r instanceof Rectangle) {
			r2 = (Rectangle) r;
		} else {
			int x, y;
			float oldWidth = 0;
			float oldHeight = 0;
			if (r == null) {
				x = imageWidth;
				y = imageHeight;
			} else {
				x = (int) Math.min(imageWidth, r.getX() + .5);
				y = (int) Math.min(imageHeight, r.getY() + .5);
				oldWidth = (float) r.getWidth();
				oldHeight = (float) r.getHeight();
			}
			r2 = new Rectangle(x, y,
					(int) Math.min(imageWidth - x, oldWidth + .5),
					(int) Math.min(imageHeight - y, oldHeight + .5));
			setCroppingBounds(r2);
		}
		// A clone is returned so callers cannot change the stored rectangle.
		return (Rectangle) r2.clone();
	}

	public java.awt.Shape getMemberOutline() {
		return getBounds(false);
	}

	public void translateMember(double dx, double dy) {
		// A locked image does not move; otherwise the untransformed bounds and every child move by
		// the same amount.
		if (isLocked())
			return;
		Rectangle2D r = getBounds(false);
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
		setBounds(r);
		translateChildrenMembers(dx, dy);
	}

	protected void translateChildrenMembers(double dx, double dy) {
		for (int i = 0; i < getRealChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			m.translate(dx, dy);
		}
	}

	/**
	 * "Cached" here means not held in memory, so an image that never had a preview counts as
	 * cached on that side.
	 */
	public boolean isCached() {
		if (!isResampledCached())
			return false;
		if (!isOriginalCached())
			return false;
		return true;
	}

	public boolean isResampledCached() {
		if (resampledImage == null)
			return true;
		return false;
	}

	public boolean isOriginalCached() {
		if (image == null)
			return true;
		return false;
	}

	/**
	 * Cache all the resources associated with this image. This method must be
	 * overridden by classes which wish to cache additional resources. This method
	 * should eventually call the cache() method of the superclass.
	 * 
	 * 
	 */
	public void cache() {
		// Each image is written to its cache file before it is dropped; the superclass then caches
		// its own resources.
		saveOriginal();
		cacheOriginal();
		saveResampled();
		cacheResampled();
		super.cache();
	}

	public void cacheOriginal() {
		saveOriginal();
		// Only buffers never handed to outside code go back to the pool, since outside callers may
		// still hold the object.
		if (image != null) {
			image.flush();
			if (imageOnlyUsedInternally)
				ImageUtilities.checkinImage(image);
		}
		image = null;
	}

	public void cacheResampled() {
		saveResampled();
		if (resampledImage != null) {
			resampledImage.flush();
			resampledImage = null;
		}
	}

	public void uncache() {
		// Loads the preview if it has a cache path, and the full image only when no preview could
		// be had.
		if (getResampledImage() == null) {
			getInternalBufferedImage();
		}
		super.uncache();
	}

	public void save() {
		saveOriginal();
		saveResampled();
	}

	private void saveOriginal() {
		if (image != null) {
			cache(image, "cached image path");
		}
	}

	private void saveResampled() {
		if (resampledImage != null) {
			cache(resampledImage, RESAMPLED_CACHED_IMAGE_PATH);
		}
	}

	/**
	 * Maps a rectangle in full-size pixels onto a preview. Example: crop (100,50,200,100) of a
	 * 400x200 image on a 100x50 preview uses a factor of 0.25 and gives (25,13,50,25).
	 */
	protected Rectangle scale(Rectangle r, int totalWidth, int totalHeight,
			int resampledWidth, int resampledHeight) {
		float x = (float) resampledWidth / totalWidth;
		float y = (float) resampledHeight / totalHeight;
		return new Rectangle((int) (r.x * x + .5), (int) (r.y * y + .5),
				(int) (r.width * x + .5), (int) (r.height * y + .5));
	}

	public void paintMember(java.awt.Graphics2D g, boolean destOver) {
		boolean wasResampledCached = isResampledCached();
		boolean wasOriginalCached = isOriginalCached();
		// get the buffered image before the graphics
		BufferedImage bi = null;
		boolean useResampledImage = true;
		// The quality resolution hint makes painting use the full image; otherwise a preview is
		// used when one exists, with the cropping rectangle mapped into its pixels.
		if (g.getRenderingHint(KEY_RESOLUTION) != null
				&& g.getRenderingHint(KEY_RESOLUTION).equals(
						VALUE_RESOLUTION_QUALITY))
			useResampledImage = false;

		if (useResampledImage)
			bi = getResampledImage();
		Rectangle imageSize = getCroppingBounds();
		if (bi == null)
			bi = getInternalBufferedImage();
		else
			imageSize = scale(imageSize, imageWidth, imageHeight, bi.getWidth(), bi
					.getHeight());
		// Converts the pixels in place to premultiplied alpha before drawing.
		if (!bi.isAlphaPremultiplied())
			bi.coerceData(true);
		Rectangle2D r = getBounds(false);
		drawImage(g, bi, r, imageSize);
		// Whatever painting loaded into memory is cached again, so painting leaves the memory
		// state as it found it.
		if (wasResampledCached)
			cacheResampled();
		if (wasOriginalCached)
			cacheOriginal();
	}

	public void flipHorizontal(Rectangle2D r) {
		if (isLocked())
			return;
		// Loads the pixels, installs a flipped copy as a new image, and caches again if the pixels
		// were cached before.
		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(MiscAWT.flipHorizontal(image));
		if (wasCached)
			cache();
	}

	public void flipVertical(Rectangle2D r) {
		if (isLocked())
			return;
		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(MiscAWT.flipVertical(image));
		if (wasCached)
			cache();
	}

	/**
	 * Returns the image's bounding shape with or without an affine transform.
	 */
	public Rectangle2D getBounds(boolean applyTransform) {
		// A stored shape that is not a Rectangle2D is replaced by its bounding box and stored.
		// With the transform applied, the result is the box of the transformed rectangle; a 100x50
		// image turned 90 degrees gives 50 wide by 100 high.
		Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setValue(IMAGE_BOUNDS_KEY, s);
		}
		Rectangle2D r = (Rectangle2D) s;
		if (applyTransform) {
			r = getTransform().createTransformedShape(r).getBounds2D();
		}
		return (Rectangle2D) r.clone();
	}

	/**
	 * Sets the bounds of this image. This method only takes effect if the object
	 * is not locked.
	 */
	public void setBounds(java.awt.geom.Rectangle2D newBounds) {
		if (isLocked())
			return;
		// A clone is stored, so later changes to the caller's rectangle have no effect.
		setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
	}

	/**
	 * Sets the cropping bounds of this image. This method only takes effect if
	 * the object is not locked.
	 */
	public void setCroppingBounds(Rectangle newBounds) {
		if (isLocked())
			return;
		setValue(CROPPING_BOUNDS_KEY, newBounds.clone());
	}

	/**
	 * Returns the image, loading it from the cache if necessary.
	 */
	private BufferedImage getInternalBufferedImage() {
		// Loads from the current mode's cache path when nothing is in memory. A failure is logged
		// and null is returned.
		if (image == null) {
			try {
				image = uncache(null, "cached image path");
				imageOnlyUsedInternally = true;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		return image;
	}

	private void setInternalBufferedImage(BufferedImage bi) {
		// Ignored while locked. Handing back the object already held is treated as an in-place
		// edit.
		if (isLocked())
			return;
		// check to see if we need to convert to an ARGB image
		if (OSTricks.usingOSX102)
			if (bi.getType() == BufferedImage.TYPE_CUSTOM)
				bi = ImageUtilities.createBufferedImage((Image) bi);
		if (image == bi) {
			changeInternalBufferedImage(bi);
		} else {
			// A new image makes the preview, its path and the original file link stale, marks the
			// pixels for caching and invalidates the shadow before the old image is flushed.
			cacheResampled();
			setTransientValue(RESAMPLED_CACHED_IMAGE_PATH, null, true);
			setTransientValue(IMAGE_ORIGINAL_FILE, null, true);
			needsToCache = true;
			invalidateShadow();
			if (image != null)
				image.flush();
			image = bi;
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			// Cropping is reset only when it reaches past the new image. Example: crop
			// (0,0,400,300) with a new 200x100 image becomes (0,0,200,100).
			Rectangle c = getCroppingBounds();
			if (c.getWidth() + c.getX() > bi.getWidth()
					|| c.getHeight() + c.getY() > bi.getHeight()) {
				setCroppingBounds(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			}
			firePropertyChanged("image", bi, bi);
		}
	}

	public void changeBufferedImage(BufferedImage bi) {
		// Outside code supplied this object and may keep it, so it is never returned to the pool;
		// JPEG encoding is turned off for later export.
		imageOnlyUsedInternally = false;
		changeInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
	}

	public BufferedImage getBufferedImage() {
		BufferedImage bi = getInternalBufferedImage();
		// The returned object is now also held by the caller, so it will no longer be checked into
		// the pool.
		imageOnlyUsedInternally = false;
		return bi;
	}

	public void setBufferedImage(BufferedImage bi) {
		imageOnlyUsedInternally = false;
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
	}

	/**
	 * Marks the internal buffered image as changed, dropping derived data such as
	 * the resampled image and the original file.
	 */
	private void changeInternalBufferedImage(BufferedImage bi) {
		if (bi == null)
			throw new NullPointerException("The buffered image is null.");
		needsToCache = true;
		invalidateShadow();
		cacheResampled();
		setTransientValue(RESAMPLED_CACHED_IMAGE_PATH, null, true);
		setTransientValue(IMAGE_ORIGINAL_FILE, null, true);
		// When the pixels are not in memory, bi is installed as the new image. Otherwise bi is not
		// installed; only an "image changed" event is fired.
		if (isCached()) {
			setInternalBufferedImage(bi);
		} else {
			firePropertyChanged("image changed", bi, bi);
		}
	}

	/**
	 * Encodes the image as it looks in one mouse mode, sized for an export of size d relative to
	 * the canvas.
	 */
	class ModeImageWriter extends EncodedResourceWriter {
		int shownMode;
		String innerName;
		Dimension d;

		public ModeImageWriter(int mode, java.lang.String name, Dimension d) {
			shownMode = mode;
			innerName = name;
			this.d = new Dimension(d.width, d.height);
		}

		/**
		 * Encode the the resource to the specified output stream.
		 * 
		 * @param out
		 *          the destination stream.
		 * @exception IOException
		 *              if the resource writer cannot complete the resource writing
		 *              task.
		 */
		public void encodeResource(OutputStream out) throws IOException {
			boolean wasCached = isCached();
			int originalMode = getMode();
			// Takes the suffix from the last dot, which nameExtension always adds.
			String ext = innerName.substring(innerName.lastIndexOf('.'));
			setMode(shownMode);
			ImageFilter[] filters = getImageFilter();
			// Filters are removed while the pixels are loaded and put back afterwards;
			// filterMember then applies them to the resized copy.
			setImageFilter(null);
			Rectangle2D bounds = getBounds();
			setDirty(true);
			BufferedImage image = getInternalBufferedImage();
			setImageFilter(filters);
			VisualCanvas canvas = getCanvas();
			Rectangle2D canvasBounds = canvas.getBounds();

			// Scales by the export size over the canvas size. Example: a 200-wide image on an
			// 800-wide canvas exported 400 wide gives 100 pixels.
			int nwidth = (int) (bounds.getWidth() * (d.width / canvasBounds.getWidth()));
			int nheight = (int) (bounds.getHeight() * (d.height / canvasBounds
					.getHeight()));

			BufferedImage resampled = ImageUtilities.checkoutImage(nwidth, nheight,
					BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = resampled.createGraphics();
			g.setRenderingHints(VisualComponent.qualityHints);
			Rectangle2D oldRect = new Rectangle2D.Double(0, 0, image.getWidth(), image
					.getHeight());
			Rectangle2D newRect = new Rectangle2D.Double(0, 0, nwidth, nheight);
			AffineTransform t = AffineTransformUtils.createTransform(oldRect, newRect);
			g.setTransform(t);
			g.drawImage(image, 0, 0, null);
			g.dispose();
			BufferedImage previous = resampled;
			resampled = VisualImage.this.filterMember(resampled);
			// An intermediate buffer replaced by filtering goes back to the pool.
			if (previous != resampled)
				ImageUtilities.checkinImage(previous);
			if (ext.equals(".jpg")
					|| ext.equals(".jpeg")) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ImageUtilities.writeImage(resampled, buffer, "jpg",
						null);
				buffer.close();
				byte[] bytes = buffer.toByteArray();
				File originalFile = getOriginalFile();
				long originalLength = 0;
				if (originalFile != null)
					originalLength = originalFile.length();
				// The original JPEG is copied instead when there are no filters, the file is
				// known, and the new encoding is not smaller than it.
				if ((filters != null) || originalFile == null
						|| bytes.length < originalLength) {
					out.write(bytes);
				} else {
					FileInputStream in = new FileInputStream(originalFile);
					MiscIO.readInputStream(out, in, null, originalLength);
					in.close();
				}
			} else if (ext.equals(".gif")) {
				// GIF output is always encoded again, never copied.
				SuperGifImageToolkit.write(resampled, out);
			} else {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ImageUtilities.writeImage(resampled, buffer, "png",
						null);
				buffer.close();
				byte[] bytes = buffer.toByteArray();
				File originalFile = getOriginalFile();
				long originalLength = 0;
				if (originalFile != null)
					originalLength = originalFile.length();
				String fileType = "";
				if (originalFile != null)
					fileType = MiscIO.getFileType(originalFile, false);
				// For PNG output the original is copied only if it is itself a PNG, no filters
				// apply, and it is no larger than the new encoding.
				if ((filters != null) || originalFile == null
						|| !fileType.equals("png")
						|| bytes.length < originalLength) {
					out.write(bytes);
				} else {
					FileInputStream in = new FileInputStream(originalFile);
					MiscIO.readInputStream(out, in, null, originalLength);
					in.close();
				}
			}
			resampled.flush();
			setMode(originalMode);
			ImageUtilities.checkinImage(resampled);
			if (wasCached)
				cache();
		}

		/**
		 * This resource can be compared to resources of the same XML object.
		 * 
		 */
		public boolean isComparable() {
			return true;
		}
	}

	/**
	 * Writes the HTML for this image and registers its image resources (one per
	 * mouse state that needs its own image) with the resource manager.
	 */
	public void exportHTML(BufferedWriter writer, String offset,
			ResourceManager rm, StyleSheetManager style, Dimension d)
			throws IOException {
		// Registers the normal-mode image resource, then rollover and pressed resources as needed,
		// and writes an absolutely placed div sized in percent of the canvas.
		String lf = System.getProperty("line.separator");
		String imageName = nameExtension("image");
		ResourceWriter resourceWriter = new ModeImageWriter(0, imageName, d);

		Rectangle2D r = getBounds();

		String sourceName = rm.addUniqueResource(imageName, resourceWriter);
		// Unless an alt value is set, the alt text is the resource name without its first six
		// characters.
		String altTag = sourceName.substring(6);
		if (getValue(HTMLUtils.KEY_ALTTAG) != null) {
			altTag = (String) getValue(HTMLUtils.KEY_ALTTAG);
		}

		if (altTag.equals(sourceName))
			altTag = sourceName.substring(6);
		altTag = HTMLUtils.encode(altTag);

		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;
		setMode(0);
		boolean normalModeHasFilter = getImageFilter() != null;
		String rollName = null;
		String pressedName = null;
		// getValue returns no filter for a mode that does not set one, so a rollover image is
		// needed when mode 1 has a filter or when only the normal mode has one.
		setMode(1);
		if (getImageFilter() != null
				|| (normalModeHasFilter && getImageFilter() == null)) {
			// we need to print out a roll over version of the image
			hasRollOver = true;
			hasStates = true;
			String rollImageName = nameExtension("image" + "_r");
			ResourceWriter rollWriter = new ModeImageWriter(1, rollImageName, d);
			rollName = rm.addUniqueResource(rollImageName, rollWriter);
		}
		setMode(2);
		// A pressed image is also made whenever a rollover image exists.
		if (getImageFilter() != null
				|| (normalModeHasFilter && getImageFilter() == null) || hasRollOver) {
			// we need to print out a pressed version of the image
			hasStates = true;
			hasMouseDown = true;
			String pressedImageName = nameExtension("image" + "_p");
			ResourceWriter pressedWriter = new ModeImageWriter(2,
					pressedImageName, d);
			pressedName = rm.addUniqueResource(pressedImageName, pressedWriter);
		}
		setMode(0);
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		// Example: an image at x=200 on an 800-wide canvas gets left 25%.
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));
		if (!hasStates) {

			writer.write(lf);
			writer.write(offset + "<div id=\"image."
					+ getID() + "\" style=\"position:absolute; top:"
					+ ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:"
					+ pheight + "%;\">" + lf);

			// Print out the IMG tag
			writer.write(offset + "\t");
			// Print out the anchor for the HREF tag
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);
			}

			writer.write("<img id=\"" + getID() + "\" " + "name=\"" + sourceName + "\" "
					+ "src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
					+ "width=\"100%\" height=\"100%\" border=\"0\">");

			// Close the anchor
			if (link != null)
				writer.write("</a>");

			writer.write(lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		} else {
			// Missing states fall back: the rollover image to the normal one, and the pressed
			// image to the rollover one.
			if (!hasRollOver)
				rollName = sourceName;
			if (!hasMouseDown)
				pressedName = rollName;
			writer.write(lf);
			writer.write(offset + "<div id=\"image."
					+ getID() + "\" style=\"position:absolute; top:"
					+ ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:"
					+ pheight + "%;\" " + "onmouseout=swapImage('onmouseout',\'" + getID()
					+ "\',\'" + sourceName + "\') "
					+ "onmouseover=swapImage('onmouseover',\'" + getID() + "\',\'"
					+ rollName + "\') " + "onmousedown=swapImage('onmousedown',\'"
					+ getID() + "\',\'" + pressedName + "\') "
					+ "onmouseup=swapImage('onmouseup',\'" + getID() + "\',\'" + rollName
					+ "\') " + ">" + lf);

			// Print out the IMG tag
			writer.write(offset + "\t");
			// Print out the anchor for the HREF tag
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);

			}
			writer.write("<img id=\"" + getID() + "\" " + "name=\"" + sourceName + "\" "
					+ "src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
					+ "width=\"100%\" height=\"100%\" border=\"0\">");
			// Close the anchor
			if (link != null)
				writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		}
	}

	/**
	 * True when any of the three modes needs transparency, so the image must be written as PNG.
	 */
	private boolean needToExportPNG() {
		boolean r = false;
		r = needToExportPNG(0);
		if (!r)
			r = needToExportPNG(1);
		if (!r)
			r = needToExportPNG(2);
		return r;
	}

	private boolean needToExportPNG(int mode) {
		int m = getMode();
		setMode(mode);
		// Transparency is needed for non-rectangular bounds, a shadow, a clipping shape, alpha
		// below 0.99, or an opacity or merge-image filter.
		boolean r = !hasRectangularBounds() || isShadowActive()
				|| getValue("clipping shape") != null || getAlpha() < .99;
		if (!r && getImageFilter() != null) {
			ImageFilter[] filters = getImageFilter();
			for (int i = 0; i < filters.length; i++)
				if (filters[i].getName() == "fxOpacity"
						|| filters[i].getName() == "fxMergeImage") {
					r = true;
					break;
				}
		}
		setMode(m);
		return r;
	}

	/**
	 * Builds a normalized file name with a suitable image extension for this
	 * image.
	 */
	private String nameExtension(String name) {
		// The lower-cased original file name takes the place of the given name when there is one.
		if (getOriginalFileName() != null)
			name = getOriginalFileName().toLowerCase();
		String ext = "png";
		if (name.lastIndexOf('.') >= 0)
			ext = MiscIO.getSuffix(name);

		// The original suffix is kept only when it is jpg, png or gif and no mode needs
		// transparency; otherwise png is used.
		if (needToExportPNG() || getOriginalFileName() == null
				|| (!ext.equalsIgnoreCase("jpg")
						&& !ext.equalsIgnoreCase("png") && !ext
						.equalsIgnoreCase("gif"))) {
			ext = "png";
		}
		// The base name is normalized and its dots and spaces are removed before the extension is
		// added.
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name);
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);
		return name + "." + ext;
	}

	public void setMode(int mode) {
		if (this.mode == mode)
			return;
		boolean recache = false;
		// When the two modes use different cache paths, the images in memory belong to the old
		// mode, so they are cached before switching and loaded again for the new mode if they were
		// in memory.
		Object thispath = getValue("cached image path", this.mode);
		if (thispath != null
				&& !thispath.equals(getValue("cached image path", mode)))
			recache = true;
		// take note of the cache state...
		boolean wasCached = isCached();
		if (recache) {
			// cache it...
			cache();
		}
		if (recache)
			cache();
		this.mode = mode;
		if (!wasCached && recache) {
			// get the buffered image
			getInternalBufferedImage();
		}
	}

	public Object getValue(String key) {
		return getValue(key, getMode());
	}

	public Object getValue(String key, int mode) {
		// Mode 0 and the sacred keys always read the shared superclass values. Other modes look in
		// their own table, and an XMLShell is unwrapped to its table.
		if (sacredProperties == null)
			sacredProperties = buildSacredProperties();
		// the normal mode and sacred properties are not stored per mode
		if (mode == 0 || sacredProperties.contains(key)) {
			return super.getValue(key);
		}
		if (hashTables == null)
			hashTables = new Hashtable();
		Integer i = new Integer(mode);
		// check to see that we actually have values for this mode
		if (hashTables.containsKey(i)) {
			Object obj = hashTables.get(i);
			if (obj instanceof XMLShell)
				obj = ((XMLShell) obj).getTable();
			Hashtable t = (Hashtable) obj;
			Object o = t.get(key);
			if (o != null) {
				return o;
			}
			// A missing entry falls back to the normal-mode value, except for the original file
			// and the filter, which return null so a mode never takes over the normal mode's
			// filter or file.
			if (key == IMAGE_ORIGINAL_FILE || key == "filter")
				return null;
			return super.getValue(key);
		} else {
			if (key == IMAGE_ORIGINAL_FILE || key == "filter")
				return null;
			return super.getValue(key);
		}
	}
}
