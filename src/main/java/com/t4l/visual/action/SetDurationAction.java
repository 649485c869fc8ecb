/*
 * Sets the duration of the selected canvases by giving each the same cadence over a fixed time
 * scale of 600 ticks per second. The constructor converts seconds into that cadence. doWork
 * records each canvas's previous cadence and time scale by ID on its first run only, then applies
 * the new pair. undoWork restores the recorded pair.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

/**
 * Sets the duration of the selected canvases.
 */
public class SetDurationAction extends Action {
	
	/**
	 * Returns the VisualCanvas objects found in the given array.
	 */
	private static VisualCanvas[] isolateCanvases(Object[] obj) {
		// Counts the canvases first so the returned array is sized exactly; other objects are
		// dropped.
		int ctr = 0;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualCanvas) ctr++;
		}
		VisualCanvas[] c = new VisualCanvas[ctr];
		ctr = 0;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualCanvas) c[ctr++] = (VisualCanvas)obj[a];
		}
		return c;
	}
	
	int newTimeScale, newCadence;
	Hashtable pastCadence = null;
	Hashtable pastTimeScale = null;
	
	/**
	 * Uses the docEditor's currently selected canvases.
	 */
	public SetDurationAction(DocumentEditor docEditor, float v) throws LockedException {
		super(docEditor, isolateCanvases(docEditor.getSelectionModel().getSelection()));
		if (v < 1f/24f) throw new IllegalArgumentException("The duration of a canvas must not be less than 1/24th of a second.  ("+v+")");
		// 600 is almost the LCM of 1,2,3,4,5,6,...,10.
		newTimeScale = 600;
		// Rounds to the nearest tick: 0.5 s gives 300.5, so 300; the minimum, 1/24 s, gives 25.5,
		// so 25.
		newCadence = (int) ((v * newTimeScale) + 0.5);
	}
	
	/**
	 * Keeps the earlier action's past values and passes the new
	 * duration to the earlier action.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetDurationAction a = (SetDurationAction)earlierAction;
		// Takes the earlier action's recorded values and pushes this duration into that action, so
		// both hold the same old and new values.
		pastCadence = a.pastCadence;
		pastTimeScale = a.pastTimeScale;
		a.newTimeScale = newTimeScale;
		a.newCadence = newCadence;
		return true;
	}
	
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// Skipped once the values are recorded, whether by a first run or by concatenation, so a
		// redo keeps the values from before the first change.
		if (pastCadence == null) {
			pastCadence = new Hashtable();
			pastTimeScale = new Hashtable();
			for (int a = 0; a < obj.length; a++) {
				VisualCanvas vc = (VisualCanvas) obj[a];
				pastCadence.put(new Long(vc.getID()), new Integer(vc.getCadence()));
				pastTimeScale.put(new Long(vc.getID()), new Integer(vc.getTimeScale()));
			}
		}
		
		for (int a=0; a<obj.length; a++) {
			VisualCanvas vc = (VisualCanvas)obj[a];
			vc.setCadence(newCadence);
			vc.setTimeScale(newTimeScale);
		}
	}
	
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int a=0; a<obj.length; a++) {
			VisualCanvas vc = (VisualCanvas)obj[a];
			// Relies on doWork having recorded this canvas's ID.
			int oldCadence = ((Integer)pastCadence.get(new Long(vc.getID()))).intValue();
			int oldTimeScale = ((Integer)pastTimeScale.get(new Long(vc.getID()))).intValue();
			vc.setCadence(oldCadence);
			vc.setTimeScale(oldTimeScale);
		}
	}
	
}
