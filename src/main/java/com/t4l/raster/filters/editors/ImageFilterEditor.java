package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

/**
 * The editor a filter keeps for its settings; the filter hands itself to the
 * editor it is given.
 */
public abstract class ImageFilterEditor {

	/**
	 * The filter whose settings this editor changes.
	 */
	protected ImageFilter filter;

	public ImageFilterEditor(ImageFilter filter) {
		this.filter = filter;
	}

	/**
	 * Points the editor at another filter.
	 */
	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
	}
}
