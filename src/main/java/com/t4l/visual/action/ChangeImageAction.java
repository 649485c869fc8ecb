/*
 * Undoable record of an edit to a VisualImage. The constructor saves the image's cached paths,
 * bounds, crop and transform as the old state before the edit. The first doWork reads the same
 * values back as the new state. After that, redo and undo write one set or the other back. The
 * image is always looked up by its ID from the document root.
 */
package com.t4l.visual.action;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualImage;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class ChangeImageAction extends Action {
	/**
	 * Holds snapshots of the image state before and after the edit, plus an optional key used to
	 * merge actions.
	 */
	Object oldCachedImage, newCachedImage, oldResampledCachedImage,
			newResampledCachedImage, key;
	VectorSelectableNode root;
	Rectangle2D oldBounds, newBounds;
	Rectangle oldCropBounds, newCropBounds;
	AffineTransform oldTransform, newTransform;
	long id;
	public ChangeImageAction(DocumentEditor de, VisualImage vi)
			throws LockedException {
		this(de, vi, null);
	}
	/**
	 * A non-null key lets later actions with an equal key merge into this one, so one undo covers
	 * a run of edits.
	 */
	public ChangeImageAction(DocumentEditor de, VisualImage vi, Object key)
			throws LockedException {
		super(de, new Object[] { vi });
		vi.save();
		this.key = key;
		oldCachedImage = vi.getTransientValue("cached image path");
		oldResampledCachedImage = vi
				.getTransientValue("RESAMPLED CACHED IMAGE PATH");
		id = vi.getID();
		root = (VectorSelectableNode) vi.getRoot();
		oldBounds = vi.getBounds();
		oldTransform = vi.getTransform();
		oldCropBounds = vi.getCroppingBounds();
	}
	public Object[] getChangedObjects() {
		// Looks the image up again by ID on every call rather than keeping the instance passed to
		// the constructor.
		return new Object[] { root.getObjectID(id) };
	}
	protected void doWork() throws Exception {
		VisualImage vi = (VisualImage) getChangedObjects()[0];
		// The new-state fields stay null until the first run calls prep(). Later runs are redos
		// that write the recorded new state back.
		if(newCachedImage == null)
			prep(); // first run: record the image's current state as the new state
		else {
			// The restore happens between cache() and uncache(), which bracket the whole group of
			// property changes.
			vi.cache();
			vi.setTransientValue("cached image path", newCachedImage);
			vi.setTransientValue("RESAMPLED CACHED IMAGE PATH",
					newResampledCachedImage);
			vi.setBounds(newBounds);
			vi.setCroppingBounds(newCropBounds);
			vi.setTransform(newTransform);
			vi.uncache();
		}
	}
	public void prep() {
		VisualImage vi = (VisualImage) getChangedObjects()[0];
		vi.save();
		newCachedImage = vi.getTransientValue("cached image path");
		newResampledCachedImage = vi
				.getTransientValue("RESAMPLED CACHED IMAGE PATH");
		newBounds = vi.getBounds();
		newTransform = vi.getTransform();
		newCropBounds = vi.getCroppingBounds();
	}
	protected void undoWork() throws Exception {
		VisualImage vi = (VisualImage) getChangedObjects()[0];
		vi.cache();
		vi.invalidateShadow();
		vi.cacheResampled();
		vi.setTransientValue("cached image path", oldCachedImage);
		vi.setTransientValue("RESAMPLED CACHED IMAGE PATH",
				oldResampledCachedImage);
		vi.setBounds(oldBounds);
		vi.setCroppingBounds(oldCropBounds);
		vi.setTransform(oldTransform);
		// Undo also clears the image's "originalFile" transient value. Redo never sets it again.
		vi.setTransientValue("originalFile", null, true);
		vi.uncache();
		if(OSTricks.usingTiger)
			ImageUtilities.prepImageForTiger(vi.getBufferedImage());
	}
	protected boolean concatenateAfter(Action a) {
		// Assumes the other action is also a ChangeImageAction, or the cast throws.
		ChangeImageAction nIA = (ChangeImageAction) a;
		if(key == null || nIA.key == null)
			return false;
		if(!key.equals(nIA.key))
			return false;
		// Keeps this action's new state but takes the other action's old state, so undoing the
		// merged action goes back to the image as it was before the other one.
		oldBounds = nIA.oldBounds;
		oldTransform = nIA.oldTransform;
		oldCropBounds = nIA.oldCropBounds;
		oldCachedImage = nIA.oldCachedImage;
		oldResampledCachedImage = nIA.oldResampledCachedImage;
		return true;
	}
}
