/*
 * Records an undoable edit of one or more audio entries: their looping flag, their volume, or
 * their start time, duration and parent track together. Each constructor fixes the kind of change
 * in type and sets the target values. doWork first captures each entry's previous values into a
 * table keyed by entry ID, then applies the new values, and undoWork reads that table back. The
 * table is filled only on the first run, so undo returns to the state seen before that run.
 * concatenateAfter merges a later edit of the same kind into an earlier one by copying its
 * targets.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.JTimeline;

import java.util.Hashtable;

public class ChangeAudioEntryAction extends Action {
	public final static int TYPE_CHANGE_LOOP = 1;
	public final static int TYPE_CHANGE_ALL = 2;
	public final static int TYPE_CHANGE_VOLUME = 3;
	public ChangeAudioEntryAction(
	                DocumentEditor docEditor, Object[] objects, boolean looping)
	                throws LockedException {
		// Objects in the selection that are not entries are dropped here, so the changed objects
		// hold only AudioEntry instances, which doWork and undoWork cast to without checking.
		super(docEditor, isolateAudioEntries(objects));
		this.type = TYPE_CHANGE_LOOP;
		this.newLooping = looping;
	}

	boolean newLooping;

	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry e,
	                double startTime, double duration, AudioTrack track)
	                throws LockedException, InvalidPlacementException {
		super(docEditor, new Object[] { e });
		this.type = TYPE_CHANGE_ALL;
		this.startTime = startTime;
		this.duration = duration;
		parentID = track.getID();
		// Placement is checked against the destination track up front, so a move that would not
		// fit fails with InvalidPlacementException in the constructor rather than during doWork.
		if (!JTimeline.proofInsertion(track, e, startTime, duration)) {
			throw new InvalidPlacementException();
		}
	}

	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry e,
	                float volume) throws LockedException,
	                InvalidPlacementException {
		super(docEditor, new Object[] { e });
		this.type = TYPE_CHANGE_VOLUME;
		this.volume = volume;
	}
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry [] e,
            float volume) throws LockedException,
            InvalidPlacementException {
super(docEditor, e);
this.type = TYPE_CHANGE_VOLUME;
this.volume = volume;
}
	/**
	 * Works in two passes: the first counts matches to size the result exactly, and the second
	 * copies them in their original order. For example, [entry, string, entry] gives a two-element
	 * array.
	 */
	public static AudioEntry[] isolateAudioEntries(Object[] obj) {
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof AudioEntry) {
				ctr++;
			}
		}
		AudioEntry[] e = new AudioEntry[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof AudioEntry) {
				e[ctr++] = (AudioEntry) obj[i];
			}
		}
		return e;
	}

	final int type;

	double startTime, duration;

	float volume;

	long parentID;

	/**
	 * Previous values by entry ID: a Float for a volume change, a Boolean for a loop change, or a
	 * Number array {start, duration, parent track ID} for a full change. It is null until doWork
	 * first runs.
	 */
	Hashtable old;

	protected void doWork() throws Exception {
		Object[] entries = getChangedObjects();

		// Values are captured only on the first run, and later runs such as a redo reuse the same
		// table.
		if (old == null) {
			old = new Hashtable();
			if (type == TYPE_CHANGE_VOLUME) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry e = (AudioEntry) entries[i];
					old.put(new Long(e.getID()), new Float(e
					                .getVolume()));
				}
			} else if (type == TYPE_CHANGE_LOOP) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry e = (AudioEntry) entries[i];
					old.put(new Long(e.getID()), new Boolean(e
					                .isLooping()));
				}
			} else if (type == TYPE_CHANGE_ALL) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry e = (AudioEntry) entries[i];
					Number[] n = {
					                new Double(e.getStartTime()),
					                new Double(e.getDuration()),
					                new Long(((AudioTrack) e.getParent()).getID()) };
					old.put(new Long(e.getID()), n);
				}
			}
		}
		if (type == TYPE_CHANGE_VOLUME) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry e = (AudioEntry) entries[i];
				e.setVolume(volume);
			}
			return;
		}
		if (type == TYPE_CHANGE_LOOP) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry e = (AudioEntry) entries[i];
				e.setLooping(newLooping);
			}
			return;
		}
		if (type == TYPE_CHANGE_ALL) {
			// The destination track is looked up by ID each time this runs, instead of keeping the
			// track object passed to the constructor.
			AudioTrack newParent = (AudioTrack) getDocumentRoot()
			                .getObjectID(parentID);
			for (int i = 0; i < entries.length; i++) {
				AudioEntry e = (AudioEntry) entries[i];
				if (e.getParent() != newParent) {
					AudioTrack t = (AudioTrack) e.getParent();
					t.remove(e);
					e.setDuration(duration);
					newParent.addAudioEntry(e,startTime);
				} else {
					// Zeroing the duration first means the start time is moved while the entry
					// spans no time, and the real duration is applied only at the new position.
					e.setDuration(0);
					e.setStartTime(startTime);
					e.setDuration(duration);
				}
				
			}
			return;
		}
	}

	protected void undoWork() throws Exception {
		Object[] entries = getChangedObjects();
		for (int i = 0; i < entries.length; i++) {
			AudioEntry e = (AudioEntry) entries[i];
			if (type == TYPE_CHANGE_VOLUME) {
				Number n = (Number) old.get(new Long(e.getID()));
				e.setVolume(n.floatValue());
			} else if (type == TYPE_CHANGE_LOOP) {
				Boolean b = (Boolean) old.get(new Long(e.getID()));
				e.setLooping(b);
			} else if (type == TYPE_CHANGE_ALL) {
				Number[] n = (Number[]) old.get(new Long(e.getID()));
				// If the saved parent ID equals the target ID, the entry stayed on one track, so
				// it is repositioned in place. Otherwise it is removed from its current track and
				// added back to its original track at its original start.
				if (n[2].longValue() == parentID) {
					e.setDuration(0);
					e.setStartTime(n[0].doubleValue());
					e.setDuration(n[1].doubleValue());
				} else {
					AudioTrack parent = (AudioTrack) getDocumentRoot()
									.getObjectID(n[2].longValue());
					((AudioTrack) e.getParent()).remove(e);
					e.setDuration(n[1].doubleValue());
					e.setStartTime(n[0].doubleValue());
					parent.addAudioEntry(e, n[0].doubleValue());
				}
			}
		}
	}

	/**
	 * Only the earlier action's targets are replaced, and its captured table stays. Undoing the
	 * merged action therefore restores the values from before the first edit. Actions of different
	 * types are not merged.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		ChangeAudioEntryAction earlier = (ChangeAudioEntryAction) earlierAction;

		if (earlier.type != this.type) {
			return false;
		}
		earlier.newLooping = newLooping;
		earlier.parentID = parentID;
		earlier.startTime = startTime;
		earlier.duration = duration;
		earlier.volume = volume;
		return true;
	}
}
