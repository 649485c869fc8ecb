/*
 * Replaces the stroke of each selected shape that has an active stroke with a separate filled
 * shape that has the outline of that stroke. The constructor picks the stroked shapes out of the
 * selection and fails if there are none. Running the action turns off the original strokes,
 * inserts the outline shapes and selects them. Undo removes the outline shapes and turns the
 * strokes back on.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;

public class ExtractStrokeAction extends Action {
	public static VisualShape[] isolateStrokedShapes(Object[] full,
			boolean errorIfNone) {
		// Uses two passes, first counting matches and then filling, so the returned array is
		// exactly as long as the number of stroked shapes. Non-shapes and unstroked shapes are
		// skipped.
		int count = 0;
		for(int i = 0; i < full.length; i++) {
			if((full[i] instanceof VisualShape)
					&& ((VisualShape) full[i]).isStrokeActive())
				count++;
		}
		if(count == 0 && errorIfNone)
			throw new RuntimeException(
					"No shapes with active strokes were found in the current selection.");
		VisualShape[] stroked = new VisualShape[count];
		count = 0;
		for(int i = 0; i < full.length; i++) {
			if((full[i] instanceof VisualShape)
					&& ((VisualShape) full[i]).isStrokeActive()) {
				stroked[count++] = (VisualShape) full[i];
			}
		}
		return stroked;
	}
	public ExtractStrokeAction(DocumentEditor de)
			throws LockedException {
		super(de, isolateStrokedShapes(de.getSelectionModel().getSelection(),
				true));
	}
	protected void doWork() throws Exception {
		Object[] strokes = getChangedObjects();
		Object[] selAfter = new Object[strokes.length];
		for(int i = 0; i < strokes.length; i++) {
			VisualShape vs = (VisualShape) strokes[i];
			VisualCanvas vc = vs.getCanvas();
			int index = vc.getIndex(vs);
			Shape s = vs.getStrokedShape();
			// The stroke outline becomes an Area filled with the old stroke paint and given no
			// stroke of its own, so it looks the same as the stroke it replaces.
			VisualShape vs2 = new VisualShape(new Area(s));
			vs2.setFillActive(true);
			vs2.setFill(vs.getStrokePaint());
			vs2.setStrokeActive(false);
			vs.setStrokeActive(false);
			// Index + 1 places the new shape directly after its source in the canvas order.
			vc.insert(vs2, index + 1, false);
			selAfter[i] = vs2;
		}
		setSelectionAfterAction(selAfter);
	}
	protected void undoWork() throws Exception {
		Object[] selAfter = getSelectionAfterAction();
		// Takes the canvas from the first new shape and removes every new shape from that one
		// canvas.
		VisualCanvas vc = ((VisualShape) selAfter[0]).getCanvas();
		for(int i = 0; i < selAfter.length; i++)
			vc.remove((VisualShape) selAfter[i]);
		Object[] strokes = getChangedObjects();
		for(int i = 0; i < strokes.length; i++)
			((VisualShape) strokes[i]).setStrokeActive(true);
	}
	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
