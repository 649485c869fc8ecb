package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This is the base class for image filters.
 *
 * This class implements {@link java.lang.Cloneable} and
 * {@link java.io.Serializable} so all the sub-classes need
 * to do so too.
 *
 */
public
abstract class
ImageFilter
    implements
    Cloneable,
    Serializable {

    /**
     * <b>Abstract</b>
     * Returns the name of the filter. This name is used for the filter selection 
     * menu items and so should be somewhat short but also unique to the filter.
     * @return name of this filter.
     */
    abstract public String getName();

    /**
     * <b>Abstract</b>
     * Applies the filter to the entire given buffered image.
     * Changes should be made in-place.
     *
     * @param bi The image to operate on
     */
    abstract public void filter(BufferedImage bi);

    /**
     * <b>Abstract</b>
     * Creates a deep clone of this image filter.
     * @return A deep clone of this image filter.
     */
    abstract public Object clone() throws CloneNotSupportedException;

    /**
     * Applies the filter to the visual member given.
     *
     * The default implementation does nothing.
     *
     * @param visualMember The object to apply the filter on.
     */
    public void filter(VisualMember visualMember) {

    }

    /**
     * Returns the localized name of this filter.
     */
    public String getLocalizedName() {
	return ImageFilterUtilities.getLocalizedName(getName());
    }

    /**
     * Returns a string representation of this filter.
     * The default implementation just returns the name of this filter.
     */
    public String toString() {
	return new StringBuffer("name=").append(getName()).toString();
    }

    /**
     * Method to reverse the process of getting a string from this filter.
     * The default implementation does nothing.
     */
    public void fromString(String string) {
    }

    /**
     * Gets the editor for this filter.
     *
     * The default implementation returns null.
     */
    public ImageFilterEditor getEditor() {
	return null;
    }

    /**
     * Sets the editor for this filter
     */
    public void setEditor(ImageFilterEditor editor) {
    }

    /**
     * Resets the filter to some default state.
     * The default implementation does nothing.
     */
    public void reset() {
    }

    /**
     * Loads the default state into this filter.
     * The default implementation does nothing.
     */
    public void loadDefaults() {
    }

    /**
     * Transient fields skip serialization, so after deserialization syncLock is null and
     * previewFilter would throw NullPointerException unless it is recreated.
     */
    transient Object syncLock = new Object();

    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	syncLock = new Object();
    }
    /**
     * The base preview filters the full image bi, not preview, under syncLock and returns false.
     * Subclasses override this to work on the preview image instead.
     */
    public boolean previewFilter(
	BufferedImage bi,
	BufferedImage preview, 
	Rectangle2D rect,
	double maginification) {

	synchronized(syncLock) {
	    filter(bi);
	}
	return false;
    }

    public boolean supportsPreview() {
	return true;
    }

    /**
     * The frame is not serialized and is null until setFrame is called.
     */
    transient Frame frame = null;

    public void setFrame(Frame frame) {
	this.frame = frame;
    }

    public Frame getFrame() {
	return frame;
    }
}
