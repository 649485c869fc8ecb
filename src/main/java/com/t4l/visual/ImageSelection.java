package com.t4l.visual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.tree.TreeNode;

/**
 * A selected area of an image, kept as a child of the image while it is edited, and drawn as a
 * dashed outline. Its shape is in the image's untransformed coordinates.
 */
public class ImageSelection extends VisualMember implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SELECTION_KEY = "selection";

	public ImageSelection(Shape s) {
		super();
		setSelection(s);
	}

	public ImageSelection(ImageSelection s) {
		super();
		assignMember(s, false);
	}

	public String getXMLObjectType() {
		return "imageselection";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean canAcceptChild(TreeNode n) {
		return false;
	}

	public Object clone() {
		return new ImageSelection(this);
	}

	public Shape getSelection() {
		return (Shape) getValue(SELECTION_KEY);
	}

	public void setSelection(Shape s) {
		if (isLocked())
			return;
		setValue(SELECTION_KEY, s);
	}

	public Shape getMemberOutline() {
		Shape s = getSelection();
		return s == null ? new Rectangle2D.Double() : s;
	}

	public Rectangle2D getBounds(boolean applyTransform) {
		Shape s = getMemberOutline();
		if (applyTransform)
			s = getTransform().createTransformedShape(s);
		return s.getBounds2D();
	}

	/** Moves and scales the selection into r. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		Rectangle2D old = getBounds(false);
		java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
		t.translate(r.getX(), r.getY());
		t.scale(old.getWidth() == 0 ? 1 : r.getWidth() / old.getWidth(),
				old.getHeight() == 0 ? 1 : r.getHeight() / old.getHeight());
		t.translate(-old.getX(), -old.getY());
		setSelection(t.createTransformedShape(getMemberOutline()));
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		Shape s = getSelection();
		if (s == null)
			return;
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
				new float[] { 4, 4 }, 0));
		g.setColor(Color.white);
		g.draw(s);
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
				new float[] { 4, 4 }, 4));
		g.setColor(Color.black);
		g.draw(s);
	}
}
