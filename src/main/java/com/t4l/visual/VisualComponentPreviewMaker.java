package com.t4l.visual;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Makes the preview picture of a component that is saved with a document (see the
 * "export.preview.maker" transient value of a page).
 */
public interface VisualComponentPreviewMaker {
	/**
	 * @param maxSize the size the preview must fit in.
	 * @return the preview, or null for none.
	 */
	public BufferedImage getPreview(VisualComponent c, Dimension maxSize);
}
