package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSLAdjust;

/** The editor of an HSLAdjust filter. */
public class HSLAdjustEditor extends ImageFilterEditor {
	/**
	 * Hands the filter to the common editor.
	 */
	public HSLAdjustEditor(HSLAdjust filter) {
		super(filter);
	}
}
