package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A rectangle: a shape whose one closed path is its four corners. It is resized by its bounds
 * and keeps square corners (point editing is not offered for it).
 */
public class VisualBox extends VisualShape implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * @param fillActive true to fill the box (black unless set), false to leave it empty.
	 */
	public VisualBox(Rectangle2D r, boolean fillActive) {
		super();
		setPath(r);
		setFill(Color.black);
		setFillActive(fillActive);
		// An unfilled box still gets its stroke, so it never ends up with neither fill nor
		// outline.
		setStrokeActive(!fillActive);
	}

	public VisualBox(VisualBox b) {
		super(b);
	}

	public VisualBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super(tag, resources, cancellable);
	}

	public String getXMLObjectType() {
		return "box";
	}

	public Object clone() {
		return new VisualBox(this);
	}

	public void assign(Object o) {
		// Only another box can be assigned; the rest of the copy is done by the shape.
		if (!(o instanceof VisualBox))
			throw new IllegalArgumentException("Was expecting a VisualBox, instead received a "
					+ o.getClass().getName());
		super.assign(o);
	}
}
