package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;

import java.awt.Color;
import java.util.Vector;

/**
 * An undoable change to the background color of BackgroundFillable objects,
 * or to whether their background is shown.
 */
public class SetBackgroundFillAction extends Action {
	final boolean setsActive;

	Color color;

	boolean active;

	Object eventKey;

	Color[] oldColors;

	boolean[] oldActive;

	/** Gives every object the background color. */
	public SetBackgroundFillAction(DocumentEditor docEditor, Object[] objs, Color color, Object eventKey)
			throws LockedException {
		// Only BackgroundFillable objects are kept, so the casts in doWork and undoWork always
		// hold.
		super(docEditor, isolateBackgroundFillables(objs));
		this.setsActive = false;
		this.color = color;
		this.eventKey = eventKey;
	}

	/** Shows or hides the background of every object. */
	public SetBackgroundFillAction(DocumentEditor docEditor, Object[] objs, boolean active) throws LockedException {
		super(docEditor, isolateBackgroundFillables(objs));
		this.setsActive = true;
		this.active = active;
	}

	/** The BackgroundFillable objects among the given ones. */
	public static BackgroundFillable[] isolateBackgroundFillables(Object[] objs) {
		Vector v = new Vector();
		for (int a = 0; objs != null && a < objs.length; a++)
			if (objs[a] instanceof BackgroundFillable)
				v.add(objs[a]);
		return (BackgroundFillable[]) v.toArray(new BackgroundFillable[v.size()]);
	}

	protected void doWork() throws Exception {
		Object[] objs = getChangedObjects();
		// Old values are recorded on the first run only. A redo after an undo keeps them, so undo
		// still returns to the state before the action.
		boolean first = oldColors == null;
		if (first) {
			// Both the color and the active state are recorded, whichever one this action changes.
			oldColors = new Color[objs.length];
			oldActive = new boolean[objs.length];
		}
		for (int a = 0; a < objs.length; a++) {
			BackgroundFillable b = (BackgroundFillable) objs[a];
			if (first) {
				oldColors[a] = b.getBackgroundFill();
				oldActive[a] = b.isBackgroundFillActive();
			}
			if (setsActive)
				b.setBackgroundFillActive(active);
			else
				b.setBackgroundFill(color);
		}
	}

	protected void undoWork() throws Exception {
		Object[] objs = getChangedObjects();
		for (int a = 0; a < objs.length; a++) {
			BackgroundFillable b = (BackgroundFillable) objs[a];
			if (setsActive)
				b.setBackgroundFillActive(oldActive[a]);
			else
				b.setBackgroundFill(oldColors[a]);
		}
	}

	/** Color changes of one gesture (the same event key) are undone together. */
	protected boolean concatenateAfter(Action earlierAction) {
		SetBackgroundFillAction e = (SetBackgroundFillAction) earlierAction;
		// Only color changes merge, and only with an earlier color change that has run and has the
		// same non-null key.
		if (setsActive || e.setsActive || eventKey == null || !eventKey.equals(e.eventKey) || e.oldColors == null)
			return false;
		// Taking the earlier old values makes one undo restore the state before the gesture. The
		// indexes match only when both actions hold the same objects in the same order.
		oldColors = e.oldColors;
		oldActive = e.oldActive;
		return true;
	}
}
