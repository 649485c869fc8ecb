/*
 * Pools BufferedImages by width, height and type: checkoutImage hands out a pooled image or
 * creates one, and checkinImage returns it. Each table entry holds either a single image or a
 * Vector of images with the same key, and a timed cleaner drops entries older than LIFETIME.
 * suspend and resume nest a counter; while it is above zero, checked-in images wait on a stack and
 * are pooled only after the last resume. Two Debugger masks, mirrored into static flags, turn on
 * creation logging or bypass the pool entirely.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This does minor image creation caching.
 */
public class ImageFactory {

	/**
	 * Age in milliseconds, measured against System.currentTimeMillis, after which the cleaner
	 * removes an entry; it is public and mutable and is read on every cleaner run.
	 */
	public static long LIFETIME = 5000;

	public ImageFactory() {
		Runnable cleaner = new Runnable() {

			public void run() {
				// drop cached entries whose keys are older than LIFETIME
				long t = System.currentTimeMillis();
				Enumeration e = imageTable.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					if (key instanceof ImageUtilities.ImageKey) {
						ImageUtilities.ImageKey k = (ImageUtilities.ImageKey) key;
						long storedTime = k.time;
						if (t - storedTime > LIFETIME) {
							imageTable.remove(key);
						}
					}
				}
			}
		};
		ActionManager.scheduleTimedRunnable(cleaner, 500);
	}

	Hashtable imageTable = new Hashtable();

	private static boolean shutdownCheckoutImage = false;
	private static boolean imageOutput = false;
	static {
		// The flags change only when the Debugger reports a state change, so they stay false until
		// then.
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
				shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
			}
		});
	}

	public BufferedImage checkoutImage(int w, int h) {
		return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
	}

	public BufferedImage checkoutImage(int w, int h, int type) {
		return checkoutImage(w, h, type, false);
	}

	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		if (shutdownCheckoutImage)
			return ImageUtilities.createBufferedImage(w, h, type, true);
		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(w, h, type);
		synchronized (this) {
			BufferedImage ret = null;
			Object obj = imageTable.get(key);
			// creationPoint records which branch built a new image, 0 to 5, and stays -1 when a
			// pooled image is reused; only new images are logged.
			int creationPoint = -1;
			if (obj == null) {
				if (ImageUtilities.compatibleImageTable == null) {
					creationPoint = 0;
					ret = ImageUtilities.createBufferedImage(w, h, type, true);
				} else {
					// A type listed in compatibleImageTable is created as a compatible image with
					// the mapped transparency; an unlisted type falls back to a plain
					// BufferedImage.
					Integer transparencyValue = (Integer) ImageUtilities.compatibleImageTable.get(new Integer(type));
					if (transparencyValue == null) {
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
						creationPoint = 1;
					}
					if (ret == null) {
						creationPoint = 2;
						ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
					}
				}
			}
			if ((ret == null) && (obj instanceof BufferedImage)) {
				ret = (BufferedImage) obj;
				// A single pooled image is handed out and its key removed, so the same image
				// cannot be checked out twice.
				imageTable.remove(key);
			} else if (obj instanceof Vector) {
				Vector c = (Vector) obj;
				if (c.size() == 0) {
					if (ImageUtilities.compatibleImageTable == null) {
						creationPoint = 3;
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
					} else {
						Integer transparencyValue = (Integer) ImageUtilities.compatibleImageTable
								.get(new Integer(type));
						if ((ret == null) && (transparencyValue == null)) {
							creationPoint = 4;
							ret = ImageUtilities.createBufferedImage(w, h, type, true);
						}
						if (ret == null) {
							ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
							creationPoint = 5;
						}
					}
				}
				// A non-empty Vector gives up its first image; a Vector that has been emptied
				// stays in the table.
				if (ret == null)
					ret = (BufferedImage) c.remove(0);
			}
			if (OSTricks.usingTiger)
				ImageUtilities.prepImageForTiger(ret);
			// Reused images keep whatever was drawn on them, so clear fills every pixel with the
			// Clear rule, leaving them fully transparent.
			if (ret != null && clear) {
				Graphics2D g = ret.createGraphics();
				g.setComposite(AlphaComposite.Clear);
				g.fill(new Rectangle(0, 0, ret.getWidth(), ret.getHeight()));
				g.dispose();
			}
			if (OSTricks.usingTiger)
				ImageUtilities.prepImageForTiger(ret);
			if (creationPoint != -1 && imageOutput) {
				if (checkoutTraces == null)
					checkoutTraces = new Hashtable();
				System.out.println("	...checkoutImage called at point " + creationPoint + " for " + w + "x" + h
						+ " type=" + type);
				String s = ErrorManager.getStackTrace();
				Integer i = (Integer) checkoutTraces.get(s);
				// Each creating stack trace is counted; on the call after its count reaches 20 it
				// is printed to stderr and its count removed, so counting starts over.
				if (i != null && i.intValue() >= 20) {
					System.err.println("This stack trace has occurred 20 times now:\n" + s);
					checkoutTraces.remove(s);
				} else {
					int k = 0;
					if (i != null)
						k = i.intValue();
					checkoutTraces.put(s, new Integer(k + 1));
				}
			}
			return ret;
		}
	}

	private static Hashtable checkoutTraces;

	private int ctr;

	private Stack suspendedImages;

	/**
	 * Calls nest: after two suspend calls, one resume still leaves ctr at 1 and images held.
	 */
	public void suspend() {
		if (suspendedImages == null)
			suspendedImages = new Stack();
		ctr++;
	}

	public void resume() {

		ctr--;
		if (ctr < 0)
			ctr = 0;
		if (ctr == 0) {
			// With ctr already zero, each popped image goes straight into the table, in reverse
			// order of check-in.
			while (suspendedImages.size() > 0) {
				checkinImage((BufferedImage) suspendedImages.pop());
			}
		}

	}

	public boolean isSuspended() {
		if (ctr > 0)
			return true;
		return false;
	}

	public void checkinImage(BufferedImage image) {
		if (image == null)
			return;

		image.flush();

		if (ctr > 0) {
			suspendedImages.push(image);
			return;
		}

		if (shutdownCheckoutImage)
			return;

		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(image);
		synchronized (this) {
			Object obj = imageTable.get(key);
			Vector v;
			// The first image for a key is stored alone; a second one turns the entry into a
			// Vector holding both.
			if (obj == null) {
				imageTable.put(key, image);
			} else {
				if (obj instanceof BufferedImage) {
					v = new Vector();
					// Checking in an image that is already stored prints a stack dump and does not
					// add it a second time.
					if (obj == image)
						Thread.dumpStack();
					else
						v.add(obj);
					v.add(image);
				} else {
					v = (Vector) obj;
					if (!v.contains(image))
						v.add(image);
					else
						Thread.dumpStack();
				}
				imageTable.put(key, v);
			}
		}
	}
}
