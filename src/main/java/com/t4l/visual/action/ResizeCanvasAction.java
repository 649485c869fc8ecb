package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ProgressMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Resizes one or more canvases, optionally scaling or moving their contents.
  */
public class ResizeCanvasAction extends Action {

	/**
	 * Actions are merged only when both keys are non-null and equal and both use the same scale
	 * setting.
	 */
	Object eventKey;
	
	/**
	 * Maps each canvas ID (a Long) to the dimension it had before doWork, in its own units;
	 * undoWork restores from here.
	 */
	Hashtable oldBounds;
	MeasuredDimension2D newBounds;
	DocumentEditor docEditor;
	boolean scale;
	/**
	 * Maps each canvas ID (a Long) to its resolution before doWork, as a Float.
	 */
	Hashtable oldResolution;
	float newResolution;
	/**
	 * -1 means members are not moved when scale is false; 1 to 9 pick a corner, edge or the
	 * center, as a keypad does.
	 */
	int anchor;
	
	/**
	 * Resize a canvas, leaving its members in place if scale is false,
	 * or resizing all objects in the canvas to fit in the new bounds if
	 * scale is true.  The resolution of the first canvas is kept.
	 * An event key may be provided so that two ResizeCanvasAction events
	 * with equal keys will be concatenated into a single undoable event.
	 */
	public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, Object eventKey) throws LockedException {
			this(docEditor, new VisualCanvas[] { canvas }, newBounds, scale, eventKey);
	}
	
	/**
	 * Resize several canvases at once, leaving their members in place if scale is 
	 * false, or resizing all objects in each canvas to fit in the new bounds if
	 * scale is true.  The resolution of the first canvas is kept.
	 * An event key may be provided so that two ResizeCanvasAction events
	 * with equal keys will be concatenated into a single undoable event.
	 */
	public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, Object eventKey) throws LockedException {
		// Throws if the array is empty, since the default resolution is read from canvases[0].
		this(docEditor, canvases, newBounds, scale, -1, (float) canvases[0].getResolution(), eventKey);
	}
	
	/**
	 * Resizes a canvas to the given bounds and resolution.  If scale is true,
	 * the contents of the canvas are scaled to match the new bounds.
	 */	
	public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, int anchor, float resolution, Object eventKey) throws LockedException {
		this(docEditor, new VisualCanvas[] { canvas }, newBounds, scale, anchor, resolution, eventKey);
	}
	
	/**
	 * Resizes several canvases at once to the given bounds and resolution.  If scale
	 * is true, the contents of each canvas are scaled to match the new bounds.
	 * <p>
	 * If scale is false and anchor is not -1, members in the canvas are moved
	 * according to the anchor value.  If anchor is north-west (1), members keep
	 * their position relative to the NW corner; if anchor is south-east (9),
	 * members keep their position relative to the SE corner, etc.
	 */	
	public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, int anchor, float resolution, Object eventKey) throws LockedException {
		super(docEditor, canvases);
		this.docEditor = docEditor;
		this.eventKey = eventKey;
		// Copied so that later changes to the caller's object do not alter this action's target.
		this.newBounds = (MeasuredDimension2D) newBounds.clone();
		this.scale = scale;
		this.anchor = anchor;
		this.newResolution = resolution;
	}
	
	/**
	 * Coalesce similar ResizeCanvasActions, with an equal eventKey
	 * and the same scale setting.
	 */
	 public boolean concatenateAfter(Action earlierAction) {
	 	// The cast assumes the earlier action is always a ResizeCanvasAction.
	 	ResizeCanvasAction r = (ResizeCanvasAction) earlierAction;
	 	if (r.eventKey == null || eventKey == null) return false;
	 	if (!r.eventKey.equals(eventKey)) return false;
	 	if (r.scale != scale) return false;
	 	
	 	// concatenate
	 	this.oldBounds = r.oldBounds;
	 	this.oldResolution = r.oldResolution;
	 	Enumeration keys = r.transforms.keys();
	 	while (keys.hasMoreElements()) {
	 		Object key = keys.nextElement();
	 		AffineTransform combined = new AffineTransform((AffineTransform) r.transforms.get(key));
	 		if (transforms.get(key) != null) combined.preConcatenate((AffineTransform) transforms.get(key));
	 		transforms.put(key, combined);
	 	}
	 	keys = r.offsets.keys();
	 	while (keys.hasMoreElements()) {
	 		Object key = keys.nextElement();
	 		Point2D earlier = (Point2D) r.offsets.get(key);
	 		Point2D later = (Point2D) offsets.get(key);
	 		if (later == null) offsets.put(key, earlier);
	 		else offsets.put(key, new Point2D.Float((float) (earlier.getX() + later.getX()), (float) (earlier.getY() + later.getY())));
	 	}
	 	return true;
	 }
		
	private VisualCanvasPanel getVisualCanvasPanel() {
		if (docEditor instanceof VisualDocumentEditor) {
			return ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();
		} else {			
			// Falls back to a value stored under this key for editors that are not
			// VisualDocumentEditors; it can be null.
			return (VisualCanvasPanel) docEditor.get("VisualCanvasPanel key", null);
		}
	}
	
	/**
	 * dx, dy and transform hold only the values from the last canvas processed; undoWork
	 * reads the per-canvas values kept in transforms and offsets.
	 */
	float dx = 0;
	float dy = 0;
	/**
	 * The view center as a fraction of the canvas size, so the same relative spot stays centered
	 * after resize and undo. For example, a center at 300 on a 600-wide canvas gives 0.5, which
	 * becomes 400 on an 800-wide canvas.
	 */
	double xPercent;
	double yPercent;
	AffineTransform transform = new AffineTransform();
	Hashtable transforms = new Hashtable();
	Hashtable offsets = new Hashtable();
	public void doWork() throws NoninvertibleTransformException {
		DocumentEditor docEditor = (DocumentEditor) getDocumentEditor();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Point2D oldCenter = vcp.getCenter();
		
		// Get the current bounds in units 0 at the canvas resolution.
		MeasuredDimension2D bounds = vcp.getCanvas().getDimension2D();
		bounds.setUnits(0, vcp.getCanvas().getResolution());
		
		// Get the oldCenter in percents.
		xPercent = oldCenter.getX() / bounds.getWidth();
		// A zero-width or zero-height canvas makes these fractions infinite or NaN.
		yPercent = oldCenter.getY() / bounds.getHeight();
		
		Object[] canvases = getChangedObjects();
		oldBounds = new Hashtable();
		oldResolution = new Hashtable();
		transforms = new Hashtable();
		offsets = new Hashtable();
		ProgressMonitor monitor = null;
		Vector canvasesToRecache = null;
		ApplicationFrame frame = null;
		if (docEditor.getRootFrame() instanceof ApplicationFrame) frame = (ApplicationFrame) docEditor.getRootFrame();
		// A progress monitor appears only when several canvases change and the root frame is an
		// ApplicationFrame.
		if (canvases.length > 1 && frame != null) {
			// Determine if we have anything to recache.
			if (scale) {
				canvasesToRecache = new Vector();
				for (int index=0; index < canvases.length; index++) {
					for (int childIndex=0; childIndex < ((VisualCanvas) canvases[index]).getChildCount(); childIndex++) {
						VisualMember m = (VisualMember) ((VisualCanvas) canvases[index]).getChildAt(childIndex);
						// A scroll pane is looked through to its first child, so a text box inside
						// a scroll pane also marks the canvas for recaching.
						if (m instanceof VisualScrollPane) m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
						if (m instanceof VisualTextBox) {
							// Canvases with text boxes are recached; one is enough to decide.
							canvasesToRecache.add(canvases[index]);
							// Ends the inner loop early, so each canvas is added only once.
							childIndex = ((VisualCanvas) canvases[index]).getChildCount();
						}
					}
				}
				
				// Show progress for the canvases that are recached.
				monitor = frame.showProgressMonitor(0f, "Resizing Objects...", "Resizing");
				// With fewer than two canvases to recache, a step count gives no useful progress,
				// so the bar is indeterminate.
				if (canvasesToRecache.size() < 2) {
					monitor.setIndeterminate(true);
				} else {
					monitor.setMaximum(canvasesToRecache.size());
				}
			} else {
				// Show progress for every canvas.
				monitor = frame.showProgressMonitor(0f, "Resizing Objects...", "Resizing");
				monitor.setMaximum(canvases.length);					 						
			}
		}
		
		try {
			for (int index = 0; index < canvases.length; index++) {
				if (monitor != null && monitor.isCancelled()) {
					throw new UserCancelledException();
	 			}
				VisualCanvas canvas = (VisualCanvas) canvases[index];
				MeasuredDimension2D canvasOldBounds = canvas.getDimension2D();		
				// Stores the canvas's own object in its original units, before any unit
				// conversion, so undo restores those units.
				oldBounds.put(new Long(canvas.getID()), canvasOldBounds);
				
				// Get new and old bounds in units 0, using copies.
				MeasuredDimension2D oldBoundsCopy = (MeasuredDimension2D) canvasOldBounds.clone();
				oldBoundsCopy.setUnits(0, canvas.getResolution());
				MeasuredDimension2D newBoundsCopy = (MeasuredDimension2D) newBounds.clone();
				// Both sizes are in the same units, so the ratios below compare like with like.
				// For example, 1200 over 600 gives a ratio of 2.0.
				newBoundsCopy.setUnits(0, newResolution);
				
				oldResolution.put(new Long(canvas.getID()), new Float(canvas.getResolution()));
				canvas.setResolution(newResolution);
				// The caller's units are used, not the copy converted to units 0.
				canvas.setDimensions2D(newBounds);
				double widthRatio = newBoundsCopy.getWidth() / oldBoundsCopy.getWidth();
				double heightRatio = newBoundsCopy.getHeight() / oldBoundsCopy.getHeight();
				
				if (scale) {
					// Scales about the origin, so contents stretch away from the top-left corner.
					transform = AffineTransform.getScaleInstance(widthRatio, heightRatio);
					transforms.put(new Long(canvas.getID()), transform);
					canvas.transformContents(transform);
										
					if (canvasesToRecache != null && monitor != null && canvasesToRecache.contains(canvas)) {
						canvas.clearThumbnails();
						
						// This monitor takes into account only canvases that contain
						// VisualTextBoxes.
						int i = monitor.getProgress() + 1;
						// When the last step is reached, the bar turns indeterminate instead of
						// showing 100 percent.
						if (i == monitor.getMaximum()) monitor.setIndeterminate(true);
						else monitor.setProgress(i);
						
						boolean wasCached = canvas.isCached();
						canvas.uncache();
						ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
						if (wasCached) canvas.cache();	
					} else {
						// Skip the recaching and just reassign the canvas
						// its current thumbnail state.
						Object obj = canvas.getThumbnailState();
						// Reassigns the current state unchanged, which skips the costly rebuild of
						// the thumbnail.
						canvas.setThumbnailState(obj);
					}
				} else if (anchor != -1) {
					// anchor value is used instead.
					if (monitor != null) monitor.setProgress(index);
					float weightx;
					float weighty;
					switch (anchor) {
						case 1: // north-west
							weightx = 0.0f;
							weighty = 0.0f;
							break;
						case 2: // north
							weightx = 0.5f;
							weighty = 0.0f;
							break;
						case 3: // north-east
							weightx = 1.0f;
							weighty = 0.0f;
							break;
						case 4: // west
							weightx = 0.0f;
							weighty = 0.5f;
							break;
						case 5: // center
							weightx = 0.5f;
							weighty = 0.5f;
							break;
						case 6: // east
							weightx = 1.0f;
							weighty = 0.5f;
							break;
						case 7: // south-west
							weightx = 0.0f;
							weighty = 1.0f;
							break;
						case 8: // south
							weightx = 0.5f;
							weighty = 1.0f;
							break;
						case 9: // south-east
							weightx = 1.0f;
							weighty = 1.0f;
							break;
						default:
							throw new IllegalArgumentException("Unrecognized anchor value: "+anchor);
					}
					// This changes the stored old bounds and the shared newBounds in place. Both
					// end up in units 0 for this canvas's resolution.
					canvasOldBounds.setUnits(0, canvas.getResolution());
					newBounds.setUnits(0, canvas.getResolution());
					float extraX = (float) (newBounds.getWidth() - canvasOldBounds.getWidth());
					float extraY = (float) (newBounds.getHeight() - canvasOldBounds.getHeight());
					// The weight sets what share of the growth goes in front of the members. For
					// example, with a center anchor, growing by 200 moves every member 100.
					dx = extraX * weightx;
					dy = extraY * weighty;
					offsets.put(new Long(canvas.getID()), new Point2D.Float(dx, dy));
					
					// Move members according to the anchor value.
					for (int childIndex=0; childIndex < canvas.getRealChildCount(); childIndex++) {
						VisualMember m = (VisualMember) canvas.getChildAt(childIndex);
						m.translate(dx, dy);
					}
									
					// Refresh the cache and thumbnail.
					boolean wasCached = canvas.isCached();
					canvas.uncache();
					ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
					if (wasCached) canvas.cache();					
				}
			}
									
			// newBounds may have been converted to units 0 by the anchor branch, and those are the
			// units recorded here.
			docEditor.set("units", new Integer(newBounds.getUnits()));
			vcp.repaintRulers();

			// We must now adjust the oldCenter, based on the new bounds change (if any).
			MeasuredDimension2D change = new MeasuredDimension2D(newBounds);
			// The new center is based on the canvas shown in the panel, using its new resolution.
			change.setUnits(0, vcp.getCanvas().getResolution());
			
			// Get the new oldCenter based on the percents and this change
			Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent * change.getHeight());
			vcp.setCenter(newCenter);
		} finally {
			// The monitor is closed even when the user cancels or an error is thrown.
			if (monitor != null) monitor.finish();
		}
	}
	
	public boolean shouldRunInsideAWT() {
		// doWork may show a progress monitor and check for cancel, so it runs off the AWT thread.
		return false;
	}
		
	public void undoWork() throws NoninvertibleTransformException {
		Object[] obj = getChangedObjects();
		for (int index=0; index < obj.length; index++) {
			VisualCanvas canvas = (VisualCanvas) obj[index];
			float resolution = ((Float) oldResolution.get(new Long(canvas.getID()))).floatValue();
			canvas.setResolution(resolution);
			if (scale) {
				// Uses the transform stored for this canvas. A zero ratio makes it
				// non-invertible, which throws.
				AffineTransform inverse = ((AffineTransform) transforms.get(new Long(canvas.getID()))).createInverse();
				canvas.transformContents(inverse);
			} else if (offsets.containsKey(new Long(canvas.getID()))) {
				// recentre according to the previous dx and dy changes.
				Point2D offset = (Point2D) offsets.get(new Long(canvas.getID()));
				for (int childIndex=0; childIndex < canvas.getRealChildCount(); childIndex++) {
					VisualMember m = (VisualMember) canvas.getChildAt(childIndex);
					// Reverses the same shift applied by doWork, using this canvas's stored offset.
					m.translate((float) -offset.getX(), (float) -offset.getY());
				}
			}
			MeasuredDimension2D bounds = (MeasuredDimension2D) oldBounds.get(new Long(canvas.getID()));
			canvas.setDimensions2D(bounds);
			// Runs once per canvas, so the last canvas restored sets the units.
			docEditor.set("units", new Integer(bounds.getUnits()));
		}
		
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			throw new NullPointerException("No VisualCanvasPanel is defined for this document editor.");
		}
		vcp.repaintRulers();
										
		// We must now adjust the oldCenter, based on the restored dimensions.
		MeasuredDimension2D panelOldBounds = (MeasuredDimension2D) oldBounds.get(new Long(vcp.getCanvas().getID()));
		MeasuredDimension2D change = new MeasuredDimension2D(panelOldBounds);
		float panelResolution = ((Float) oldResolution.get(new Long(vcp.getCanvas().getID()))).floatValue();
		change.setUnits(0, panelResolution);
		
		// Get the new oldCenter based on the percents and this change
		Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent * change.getHeight());
		vcp.setCenter(newCenter);
	}
	
}
