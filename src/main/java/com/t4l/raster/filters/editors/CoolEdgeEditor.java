package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.CoolEdge;
import com.t4l.visual.VisualShape;

import java.awt.geom.Ellipse2D;

/** The editor of a CoolEdge filter, which masks the image with a shape. */
public class CoolEdgeEditor extends ImageFilterEditor {
	public CoolEdgeEditor(CoolEdge filter) {
		super(filter);
	}

	/** The edge a new CoolEdge uses: an oval. */
	public static Object getDefaultEdge() {
		// An oval in a 100 by 100 box.
		return new VisualShape(new Ellipse2D.Float(0, 0, 100, 100));
	}
}
