package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Rotates the selected visual members, as one undoable action per rotation (or per drag of a
 * dial, when the rotations share an event key).
 */
public abstract class RotatableEditor extends Editor {
	ApplicationFrame appFrame;

	public RotatableEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.appFrame = frame;
	}

	/** @return the member whose rotation is shown: the leading selection if it is a member */
	public VisualMember getVisualMember() {
		Object obj = getLeadingSelection();
		return obj instanceof VisualMember ? (VisualMember) obj : null;
	}

	public boolean shouldShow() {
		return acceptsObject(getVisualMember());
	}

	public boolean acceptsObject(Object obj) {
		// Canvases are never rotated, even when selected.
		return obj instanceof VisualMember && !(obj instanceof VisualCanvas);
	}

	public void rotateClockwise() {
		rotate(90, true, null);
	}

	public void rotateCounterClockwise() {
		rotate(-90, true, null);
	}

	/**
	 * Rotates the selected members by degrees (clockwise on the page).
	 * @param aroundSelection true to turn the members about the center of the whole selection
	 *            (so they keep their places relative to each other), false to turn each about
	 *            its own center
	 */
	public boolean rotate(float degrees, final boolean aroundSelection, Object eventKey) {
		DocumentManager docManager = appFrame.getDocumentManager();
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		Object[] selection = getSelection();
		Vector v = new Vector();
		// This is the union of the accepted members' bounds, taken before any of them turns. It is
		// only read once v is known to be non-empty, so it is never null there.
		Rectangle2D all = null;
		for (int a = 0; a < selection.length; a++) {
			if (acceptsObject(selection[a])) {
				v.add(selection[a]);
				Rectangle2D r = ((VisualMember) selection[a]).getBounds();
				if (all == null)
					all = (Rectangle2D) r.clone();
				else
					all.add(r);
			}
		}
		if (v.size() == 0)
			return false;
		final double theta = Math.toRadians(degrees);
		// The center is fixed once, before apply runs. Every member then turns about the same
		// point, even though each turn moves the bounds.
		final Point2D center = new Point2D.Double(all.getCenterX(), all.getCenterY());
		try {
			return new EditAction(docEditor, v.toArray(), eventKey) {
				protected Object get(Object obj) {
					return ((VisualMember) obj).getTransform();
				}

				protected void apply(Object obj) {
					VisualMember m = (VisualMember) obj;
					Point2D c = center;
					if (!aroundSelection) {
						// A member's own center comes from its bounds at the time it is turned.
						Rectangle2D r = m.getBounds();
						c = new Point2D.Double(r.getCenterX(), r.getCenterY());
					}
					// The rotation is added to the current transform. Undo sets the saved
					// transform back rather than turning by -theta.
					m.transform(AffineTransform.getRotateInstance(theta, c.getX(), c.getY()));
				}

				protected void restore(Object obj, Object oldValue) {
					((VisualMember) obj).setTransform((AffineTransform) oldValue);
				}
			}.perform();
		} catch (LockedException e) {
			return false;
		}
	}
}
