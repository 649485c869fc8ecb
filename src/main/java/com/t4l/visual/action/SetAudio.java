package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableObject;

/**
 * Sets the sound of pages (an audio entry, a spoken text entry, or null for none). Changes made
 * with the same event key join into one edit.
 */
public class SetAudio extends Action {
	final Object audio;
	Object[] before;
	final Object eventKey;

	/**
	 * @param selectionAfter the selection once done; null to keep the selection.
	 * @param audio the new sound, or null to remove it.
	 */
	public SetAudio(DocumentEditor docEditor, Object[] obj, Object[] selectionAfter,
			Object audio, Object eventKey) throws LockedException {
		super(docEditor, obj);
		// With null, the selection is left as it is.
		if (selectionAfter != null)
			setSelectionAfterAction(selectionAfter);
		this.audio = audio;
		this.eventKey = eventKey;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// Read only on the first doWork. A redo would otherwise record the new sound, and undo
		// would restore it.
		if (before == null) {
			before = new Object[obj.length];
			for (int i = 0; i < obj.length; i++)
				before[i] = ((SelectableObject) obj[i]).getValue(AudioUtilities.KEY_AUDIO);
		}
		for (int i = 0; i < obj.length; i++)
			((SelectableObject) obj[i]).setValue(AudioUtilities.KEY_AUDIO, audio);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((SelectableObject) obj[i]).setValue(AudioUtilities.KEY_AUDIO, before[i]);
	}

	protected boolean concatenateAfter(Action a) {
		SetAudio earlier = (SetAudio) a;
		// A null key never joins.
		if (eventKey == null || !eventKey.equals(earlier.eventKey))
			return false;
		// Keeps the earliest values, so one undo goes back past every joined change.
		before = earlier.before;
		return true;
	}
}
