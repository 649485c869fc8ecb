package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Flips members horizontally or vertically, each about its own centre. Members that flip their
 * own contents (images) do so; the others get a mirroring transform. Flipping twice is no flip,
 * so undo flips again.
 */
public class FlipAction extends Action {
	final boolean horizontal;

	public FlipAction(DocumentEditor docEditor, Object[] obj, boolean horizontal)
			throws LockedException {
		// Non-members are dropped before the changed objects are recorded, so doWork can cast
		// every one.
		super(docEditor, isolateMembers(obj));
		this.horizontal = horizontal;
	}

	static Object[] isolateMembers(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				v.add(obj[i]);
		return v.toArray();
	}

	/** Flips one member about the centre of its bounds on the page. */
	public static void flip(VisualMember m, boolean horizontal) {
		Rectangle2D r = m.getBounds(false);
		// A Flippable member flips its own content only while untransformed. A member with any
		// transform gets the mirroring transform instead.
		if (m instanceof Flippable && m.getTransform().isIdentity()) {
			if (horizontal)
				((Flippable) m).flipHorizontal(r);
			else
				((Flippable) m).flipVertical(r);
			return;
		}
		Rectangle2D b = m.getBounds(true);
		AffineTransform t = new AffineTransform();
		// Translate, scale by -1, translate back mirrors about the centre, so the bounds stay put.
		// With centre x 50, x 30 maps to 70.
		t.translate(b.getCenterX(), b.getCenterY());
		if (horizontal)
			t.scale(-1, 1);
		else
			t.scale(1, -1);
		t.translate(-b.getCenterX(), -b.getCenterY());
		m.transform(t);
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			flip((VisualMember) obj[i], horizontal);
	}

	protected void undoWork() {
		// A second flip restores the first, so undo is the same work.
		doWork();
	}

	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
