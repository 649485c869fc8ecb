package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.util.Hashtable;

/**
 * A group whose fill is the fill of its members: setting it fills every member that has a fill.
 */
public class VisualFillableGroup extends VisualGroup implements Fillable {
	private static final long serialVersionUID = 1L;

	public VisualFillableGroup(VisualFillableGroup g) {
		super(g);
	}

	public VisualFillableGroup(Object[] children, XMLTag tag, Hashtable resources) {
		super(children, tag, resources);
	}

	public String getXMLObjectType() {
		return "fillablegroup";
	}

	public Object clone() {
		return new VisualFillableGroup(this);
	}

	/** The fill of the topmost member that has one (black if none has). */
	public Paint getFill() {
		// Searches from the last child, which is painted last and so lies on top.
		for (int i = getRealChildCount() - 1; i >= 0; i--) {
			Object o = getChildAt(i);
			if (o instanceof Fillable)
				return ((Fillable) o).getFill();
		}
		// With no fillable member, black is reported.
		return Color.black;
	}

	public void setFill(Paint p) {
		if (isLocked())
			return;
		for (int i = 0; i < getRealChildCount(); i++) {
			Object o = getChildAt(i);
			if (o instanceof Fillable)
				((Fillable) o).setFill(p);
		}
		// The group's shadow was drawn from the old fill.
		clearCachedImage();
	}
}
