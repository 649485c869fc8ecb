package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.visual.VisualMember;

/**
 * Sets the image filters of VisualMembers, including their rolled
 * and pressed modes.
 * eventKey may be set to any object that identifies the type of
 * event this is, so that actions with equal keys are coalesced.
 */
public class SetImageFilterAction extends Action {
	
	Object eventKey;
	ImageFilter[] filters;
	ImageFilter[] oldfilters;
	ImageFilter[] pressedfilters;
	ImageFilter[] pressedoldfilters;
	ImageFilter[] rolledfilters;
	ImageFilter[] rolledoldfilters;
	ImageFilter[][] oldfiltersList;
	ImageFilter[][] rolledoldfiltersList;
	ImageFilter[][] pressedoldfiltersList;
	/** Whether rolled and pressed filters were given; without them those modes are kept. */
	boolean setsModes;
	
	/**
	 *  Constructor for the SetImageFilterAction object
	 */
	public SetImageFilterAction(DocumentEditor docEditor, Object[] objects, ImageFilter[] filters) throws LockedException {
		super(docEditor, isolateVisualMemberObjects(objects));
		this.filters = filters;
	}
	
	/**
	 *  Constructor for the SetImageFilterAction object
	 */
	public SetImageFilterAction(DocumentEditor docEditor, Object[] objects, ImageFilter[] filters, Object eventKey) throws LockedException {
		super(docEditor, isolateVisualMemberObjects(objects));
		this.filters = filters;
		this.eventKey = eventKey;
	}
	
	/**
	 *  Constructor for the SetImageFilterAction object
	 * 
	 * Only the VisualMembers in the array of objects are changed.
	 */
	public SetImageFilterAction(DocumentEditor docEditor, Object[] objects, ImageFilter[] filters, ImageFilter[] rolledfilters, ImageFilter[] pressedfilters) throws LockedException {
		super(docEditor, isolateVisualMemberObjects(objects));
		this.filters = filters;
		this.pressedfilters = pressedfilters;
		this.rolledfilters = rolledfilters;
		this.setsModes = true;
	}
	
	protected void doWork() throws java.lang.Exception {
		Object[] obj = getChangedObjects();
		oldfiltersList = new ImageFilter[obj.length][];
		rolledoldfiltersList = new ImageFilter[obj.length][];
		pressedoldfiltersList = new ImageFilter[obj.length][];
		for (int a = 0; a < obj.length; a++) {
			VisualMember member = (VisualMember) obj[a];
			// Get the previous filters before any changes.
			oldfilters = member.getImageFilter();
			oldfiltersList[a] = oldfilters;
			
			// Get the rolled (mode 1) and pressed (mode 2) as well.
			int cacheMode = member.getMode();
			// Filters are read per mode, so the mode is switched in turn and then put back.
			member.setMode(1);
			rolledoldfilters = member.getImageFilter();
			rolledoldfiltersList[a] = rolledoldfilters;
			member.setMode(2);
			pressedoldfilters = member.getImageFilter();
			pressedoldfiltersList[a] = pressedoldfilters;
			member.setMode(cacheMode);		
		}
		
		for (int a = 0; a < obj.length; a++) {
			VisualMember member = (VisualMember) obj[a];
			member.setImageFilter(filters);
						
			// Set the rolled and pressed as well, if they were given.
			if (!setsModes) continue;
			int cacheMode = member.getMode();
			member.setMode(1);
			member.setImageFilter(rolledfilters);
			member.setMode(2);
			member.setImageFilter(pressedfilters);
			member.setMode(cacheMode);
		}
	}
	
	protected void undoWork() throws java.lang.Exception {
		Object[] obj = getChangedObjects();
		for (int a = 0; a < obj.length; a++) {
			VisualMember member = (VisualMember) obj[a];
			member.setImageFilter(oldfiltersList[a]);
			
			// Restore the rolled and pressed as well.
			int cacheMode = member.getMode();
			member.setMode(1);
			member.setImageFilter(rolledoldfiltersList[a]);
			member.setMode(2);
			member.setImageFilter(pressedoldfiltersList[a]);
			member.setMode(cacheMode);
		}
	}
	
	/**
	 *  Coalesces with an earlier action that has an equal event key.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		// The cast assumes the earlier action is always a SetImageFilterAction.
		SetImageFilterAction a = (SetImageFilterAction) earlierAction;
		Object ekey = a.eventKey;
		if (ekey != null && eventKey != null && ekey.equals(eventKey)) {
			// The old filters are taken from the older event.
			oldfilters = a.oldfilters;
			pressedoldfilters = a.pressedoldfilters;
			rolledoldfilters = a.rolledoldfilters;
			oldfiltersList = a.oldfiltersList;
			rolledoldfiltersList = a.rolledoldfiltersList;
			pressedoldfiltersList = a.pressedoldfiltersList;
			return true;
		}
		return false;
	}
	
	public static VisualMember[] isolateVisualMemberObjects(Object[] array) {
		int ctr = 0;
		for (int a=0; a<array.length; a++) {
			if (array[a] instanceof VisualMember) ctr++;
		}
		VisualMember[] members = new VisualMember[ctr];
		ctr = 0;
		for (int a=0; a<array.length; a++) {
			if (array[a] instanceof VisualMember) members[ctr++] = (VisualMember)array[a];
		}
		return members;
	}
}
