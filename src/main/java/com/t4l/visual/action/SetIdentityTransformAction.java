package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualImage;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

/**
 * Applies a transform to VisualImages and renders the result into
 * their image, leaving them with an identity transform.
 */
public class SetIdentityTransformAction extends Action {
	
	Hashtable table = new Hashtable();
	/**
	 * Left null here; the two-argument constructor passes an identity transform.
	 */
	AffineTransform t; // by default, identity.
	
	/**
	 * Applies the given transform to the VisualImages in the selection.
	 */
	public SetIdentityTransformAction(DocumentEditor docEditor, Object[] selection, AffineTransform t) throws LockedException {
		super(docEditor, isolateVisualImages(selection));
		this.t = t;
	}
	
	/**
	 * Uses an identity transform.
	 */
	public SetIdentityTransformAction(DocumentEditor docEditor, Object[] obj) throws LockedException {
		this(docEditor, obj, new AffineTransform());
	}
	
	/**
	 * Always returns false; these actions are never concatenated.
	 */
	public boolean concatenateAfter(Action a) {
		return false;
	}
	
	public void doWork() {
		Object[] obj = getChangedObjects();
		for (int a=0; a<obj.length; a++) {
			VisualImage i = (VisualImage)obj[a];
			// Each image is saved in full before it changes, and undo reads it back by ID.
			table.put(new Long(i.getID()), writeObject(i));		// save all info for undo
			i.transform(t);  // transform the image by the specified affine matrix.
			// Renders the image with the transform applied, so the pixels take on the transform.
			BufferedImage bufferedImage = MiscAWT.paint(new Object[] { i }, null, false, false, false, true);
			Rectangle2D bounds = MiscAWT.getBounds(new Object[] { i }, false);
			// The transform is reset to identity because the pixels already include it. The new
			// bounds come from the transformed image.
			i.setTransform(new AffineTransform());										
			i.setBounds(bounds);		
			i.setBufferedImage(bufferedImage);
			// Cropping now covers the whole rendered image.
			i.setCroppingBounds(new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
		}
	}
	
	public void undoWork() {					
		Object[] obj = getChangedObjects();
		for (int a=0; a<obj.length; a++) {
			VisualImage i = (VisualImage)obj[a];
			File file = (File) table.get(new Long(i.getID()));
			i.assign(readObject(file));
		}
	}
	
	public static Object[] isolateVisualImages(Object[] obj) {
		int ctr = 0;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualImage) ctr++;
		}
		VisualImage[] vi = new VisualImage[ctr];
		ctr = 0;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualImage) vi[ctr++] = (VisualImage)obj[a];
		}
		return vi;
	}
}
