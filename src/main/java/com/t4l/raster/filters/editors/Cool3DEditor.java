package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Cool3D;

/** The editor of a Cool3D filter. */
public class Cool3DEditor extends ImageFilterEditor {
	/**
	 * Hands the filter to the common editor.
	 */
	public Cool3DEditor(Cool3D filter) {
		super(filter);
	}
}
