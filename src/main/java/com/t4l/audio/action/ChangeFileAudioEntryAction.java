/*
 * Records an undoable edit of an audio entry's underlying file: cutting out a time range, cropping
 * to a range, or restoring the original file. The range constructor captures the entry's playback
 * rate, which is duration over natural duration, and rejects ranges outside the entry's span.
 * doWork saves the file, start time and duration before editing, and undoWork puts those three
 * back. These actions are never merged with earlier ones.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.doc.DocumentEditor;

import java.io.File;

public class ChangeFileAudioEntryAction extends Action {
	public final static int TYPE_CUT = 0;
	public final static int TYPE_CROP = 1;
	public final static int TYPE_REPLACE = 2;
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e, int type,
			double startTime, double endTime) throws LockedException,
			InvalidPlacementException {
		super(docEditor, new Object[] { e });
		this.startTime = startTime;
		this.type = type;
		this.endTime = endTime;
		// The rate keeps the current stretch. For example, a 4 s entry whose file is naturally 2 s
		// long gives 2.0, so after a cut the new duration is twice the new natural length.
		rate= (float)(e.getDuration()/e.getNaturalDuration());
		// The range must lie within the entry's span on the timeline, which runs from its start
		// time to start plus duration.
		if (startTime < e.getStartTime()
				|| endTime > e.getStartTime() + e.getDuration()) {
			System.err.println("startTime = "+startTime);
			System.err.println("endTime = "+endTime);
			System.err.println("e.getStartTime() = "+e.getStartTime());
			System.err.println("e.getStartTime()+e.getDuration() = "+(e.getStartTime()+e.getDuration()));
			throw new InvalidPlacementException(
					"Illegal attempt to cut data from an audio file: bounds out of range.");
		}
	}

	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e)
			throws LockedException {
		super(docEditor, new Object[] { e });
		// This is a reference comparison: restoring is refused only when the current file object
		// is the original one.
		if (e.getFile() == e.getOriginalFile()) {
			throw new IllegalArgumentException(
					"This entry is already set to its original state.");
		}
		type = TYPE_REPLACE;
	}

	final int type;
	

	double startTime, endTime, oldStartTime, oldDuration;
	float rate;

	File oldFile;

	protected void doWork() throws Exception {
		AudioEntry e = (AudioEntry) getChangedObjects()[0];
		// These are saved on every run, just before the change, so undo reverts to the state that
		// this run began from.
		oldStartTime = e.getStartTime();
		oldDuration = e.getDuration();
		oldFile = e.getFile();
		if (type == TYPE_REPLACE) {
			e.restore();

		} else {
			if (type == TYPE_CUT) {
				e.deleteClip(startTime, endTime);				
			} else {
				//a crop
				e.deleteClipSurroundings(startTime,endTime);
			}			
			// A cut or crop changes the file's natural length, so the duration is recomputed from
			// it with the saved rate.
			e.setDuration(rate*e.getNaturalDuration());
		}
	}

	protected void undoWork() throws Exception {
		AudioEntry e = (AudioEntry) getChangedObjects()[0];
		e.setFile(oldFile);
		e.setStartTime(oldStartTime);
		e.setDuration(oldDuration);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

}
