package com.t4l.visual;

import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Members grouped into one: the group's bounds enclose its members, moving or resizing the group
 * moves or resizes them, and they are painted back to front in the group's place.
 */
public class VisualGroup extends VisualMember implements Serializable {
	private static final long serialVersionUID = 1L;

	protected VisualGroup() {
		super();
		constructChildren();
	}

	/** Groups the given members (they are added as they are, not copied). */
	public VisualGroup(VisualMember[] members) {
		this();
		Vector v = new Vector();
		// Null entries are skipped.
		for (int i = 0; i < members.length; i++)
			if (members[i] != null)
				v.add(members[i]);
		addAll(v);
	}

	public VisualGroup(VisualGroup g) {
		this();
		assign(g);
	}

	/**
	 * A group read from XML.
	 * 
	 * @param children its members, already read.
	 * @param tag the group's own tag, for its values.
	 */
	public VisualGroup(Object[] children, XMLTag tag, Hashtable resources) {
		this();
		loadKeys(tag, resources);
		Vector v = new Vector();
		for (int i = 0; i < children.length; i++)
			v.add(children[i]);
		addAll(v);
	}

	/** A new group of the members, named after the first one. */
	public static VisualGroup group(VisualMember[] members) {
		VisualGroup g = new VisualGroup(members);
		// An empty array gives an unnamed group.
		if (members.length > 0 && members[0].getName() != null)
			g.setName(members[0].getName());
		return g;
	}

	public String getXMLObjectType() {
		return "group";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(TreeNode n) {
		return n instanceof VisualMember;
	}

	public Object clone() {
		return new VisualGroup(this);
	}

	/** Drops renderings kept of the group (its shadow), so it is drawn afresh. */
	public void clearCachedImage() {
		invalidateShadow();
	}

	public Rectangle2D getBounds(boolean applyTransform) {
		Rectangle2D r = null;
		for (int i = 0; i < getRealChildCount(); i++) {
			// Members' bounds include their own transforms. The group's untransformed bounds are
			// the union of where its members lie.
			Rectangle2D b = ((VisualMember) getChildAt(i)).getBounds(true);
			if (r == null)
				r = b;
			else
				r.add(b);
		}
		// An empty group has the empty rectangle at 0,0.
		if (r == null)
			r = new Rectangle2D.Double();
		if (applyTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public Shape getMemberOutline() {
		Area a = new Area();
		for (int i = 0; i < getRealChildCount(); i++)
			a.add(new Area(((VisualMember) getChildAt(i)).getOutline()));
		return a;
	}

	/** Scales and moves the members so the group's untransformed bounds become r. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		Rectangle2D old = getBounds(false);
		AffineTransform t = new AffineTransform();
		t.translate(r.getX(), r.getY());
		// A zero width or height keeps scale 1, avoiding division by zero. Example: old
		// (10,10,20,40) to r (0,0,40,40) scales by 2 and 1, taking corner (10,10) to (0,0) and
		// (30,50) to (40,40).
		t.scale(old.getWidth() == 0 ? 1 : r.getWidth() / old.getWidth(),
				old.getHeight() == 0 ? 1 : r.getHeight() / old.getHeight());
		t.translate(-old.getX(), -old.getY());
		for (int i = 0; i < getRealChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			// A member's own lock is lifted for the move and then restored, so the group moves as
			// a whole even if some of its members are locked.
			boolean locked = m.isLocked();
			m.setLocked(false);
			m.transform(t);
			m.setLocked(locked);
		}
		clearCachedImage();
	}

	public void translateMember(double dx, double dy) {
		if (isLocked())
			return;
		for (int i = 0; i < getRealChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			boolean locked = m.isLocked();
			m.setLocked(false);
			m.translate(dx, dy);
			m.setLocked(locked);
		}
	}

	/** The members are painted by <code>paintChildren()</code>. */
	public void paintMember(Graphics2D g, boolean destOver) {
	}

	public void assign(Object o) {
		if (!(o instanceof VisualGroup))
			throw new IllegalArgumentException("Was expecting a VisualGroup, instead received a "
					+ o.getClass().getName());
		// Children are cloned, so the copy shares no members with the source.
		assignMember((VisualGroup) o, true);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
