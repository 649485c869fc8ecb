package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.StainedGlass;

/** The editor of a StainedGlass filter. */
public class StainedGlassEditor extends ImageFilterEditor {
	/**
	 * Hands the filter to the common editor.
	 */
	public StainedGlassEditor(StainedGlass filter) {
		super(filter);
	}
}
