/*
 * A timeline track that holds AudioEntry children ordered by start time, each with its own start
 * and duration. addAudioEntry places an entry at a time slot by index and trims it to the next
 * entry's start. setTime and setAudioEntry move or resize entries after an overlap check. play
 * starts a background thread that plays the entries one after another, and stop marks the time so
 * that thread stops before its next entry. Tracks load from XML children of type audio and can
 * copy or take over another track's children through assign.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.doc.Assignable;
import com.t4l.swing.JTimeline;
import com.t4l.swing.ProgressMonitor;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class AudioTrack extends VectorSelectableNode implements Assignable, MutableTimelineTrack,Serializable {

private static final long serialVersionUID = -320335927967490725L;
public double getDurationOfChild(int x) {
	AudioEntry e = (AudioEntry)getChildAt(x);
	return e.getDuration();
}
public double getStartTimeOfChild(int x) {
	AudioEntry e = (AudioEntry)getChildAt(x);
	return e.getStartTime();
}
public AudioTrack() {
    super();
}
/**
 * Only tags named child are read, and each must be of type audio; the user can cancel between
 * children.
 */
public AudioTrack(XMLTag xml, Hashtable resources, ProgressMonitor pm) {
	loadKeys(xml, resources);
	Vector kiddos = new Vector();
	if(pm != null && !pm.isIndeterminate())
	{
		int k = XMLTag.getOffsetFromRoot(xml);
		if(k < pm.getMaximum())
			pm.setProgress(k);
	}

	for(int i = 0; i < xml.getTagCount(); i++) {
		if(pm != null &&pm.isCancelled()) throw new UserCancelledException();
		XMLTag t = xml.getTag(i);
		if(t.getName().toLowerCase().equals("child")) {
			String type = t.getTag("type").getValue();
			if(!type.equalsIgnoreCase("audio"))
				throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
			kiddos.add(new AudioEntry(t, resources, pm));
		}
	}
	// The entries are added together only after every child tag has loaded.
	addAll(kiddos);
	if(pm != null && pm.isCancelled()) throw new UserCancelledException();

}
public boolean getAllowsChildren() {
	return true;
}
public void assign(Object o) {
	assign(o,true);
}
public void assign(Object o, boolean makeCopyOfChildren) throws IllegalArgumentException {
	if(!(o instanceof AudioTrack)) throw new IllegalArgumentException("Argument must be an AudioTrack.");
	AudioTrack track = (AudioTrack)o;
	Vector entries = new Vector();
	for(int i = 0; i < track.getChildCount(); i++) {
		if(makeCopyOfChildren) {
			// Copy mode clones each entry and leaves the source track untouched.
			AudioEntry entry = (AudioEntry)(( (AudioEntry) track.getChildAt(i)).clone());
			entries.add(entry);
		} else {
			AudioEntry entry = (AudioEntry)track.getChildAt(i);
			// Removing the entry shrinks the source's child list, so i is stepped back to read the
			// next entry at the same index.
			entry.removeFromParent();
			entries.add(entry);
			i--;
		}
	}
	constructChildren();
	children.replaceAll(entries);
}
public String getXMLObjectType() {
	return "audiotrack";
}
public AudioTrack(AudioTrack o) {
	assign(o);
}
public Object clone() {
	return new AudioTrack(this);
}

public AudioEntry getAudioEntry(int x) {
	if(x > getChildCount() -1) return null;
	return (AudioEntry)getChildAt(x);
}

public int getAudioEntryCount() {
	return getChildCount();
}


public double getDuration() {
	// The track's length is the end of its last child, which depends on the children being kept in
	// start-time order.
	int i = getChildCount()-1;
	if(i == -1) return 0;

	return getDurationOfChild(i) + getStartTimeOfChild(i);
}

public AudioEntry getAudioEntryAtTime(double d) {
	for(int i = 0; i < getChildCount();i++) {
		AudioEntry e = (AudioEntry) getChildAt(i);
		// The end is exclusive, so an entry may start exactly where another ends.
		if(e.getStartTime() <= d && d < e.getStartTime() + e.getDuration()) return e;
	}
	return null;
}

/**
 * The entry already playing at the insertion point may be the entry itself, which allows an entry
 * to be moved.
 */
public void addAudioEntry(AudioEntry audio, double insertionPoint) {
	/*The entry is placed after every entry that ends before the
	insertion point, and is shortened if it would overlap the
	entry that follows it.*/
	if(audio == null) throw new NullPointerException("No AudioEntry provided.");

	AudioEntry e = getAudioEntryAtTime(insertionPoint);
	if(e != null && e!= audio) throw new IllegalArgumentException("There is already an entry playing at this time.");

	if(this.children == null) constructChildren();

	if(children.contains(audio)) {
		children.remove(audio);
	}
	audio.setStartTime(insertionPoint);
//insert an element which will definitely
//not insert later than the time it is given.
	int insertionIndex = 0;
	for(int i = 0; i < children.size(); i++) {
		AudioEntry t = (AudioEntry)children.get(i);
		// Every child is checked, so the index ends just after the last child ending before the
		// insertion point.
		if(t.getStartTime() + t.getDuration() < insertionPoint) insertionIndex = i + 1;
	}
	if(insertionIndex < children.size()){
		AudioEntry nextGuy = (AudioEntry)children.get(insertionIndex);
		// For example, inserting at 7 a 5 second entry before a child that starts at 10 trims the
		// entry to 3 seconds.
		double maxSpace = nextGuy.getStartTime() - insertionPoint;
		if(maxSpace < audio.getDuration()) audio.setDuration(maxSpace);
	}
	children.insertElementAt(audio, insertionIndex);
	if(!children.contains(audio)) children.add(audio);
}

public void addAudioEntry(AudioEntry audio) {
	// Appends at the current end of the track; the end is exclusive, so no entry counts as playing
	// there unless an earlier one runs past it.
	addAudioEntry(audio, getDuration());
}

public void play() {
	play(System.currentTimeMillis());
}
/**
 * Set each time stop is called; a playback thread quits once stop has been called after that
 * thread started.
 */
long stopLastCalledAt = System.currentTimeMillis();
public void play(long startTime) {
		if(getChildCount() == 0) return;
	Thread t = new Thread() {
		public void run() {
			long startedAtTime = System.currentTimeMillis();

			// The thread plays a snapshot of the children, so later edits to the track don't
			// change the running sequence.
			Object[] array = children.toArray();
			for(int i = 0; i < array.length; i++) {
				if(startedAtTime < stopLastCalledAt) break;
				AudioEntry e = (AudioEntry)array[i];
				// Each play call blocks, so the entries sound one after another in index order.
				e.play(true,startTime);

			}
		}
	};
	t.start();
}
public void stop() {
	stopLastCalledAt = System.currentTimeMillis();
	for(int i = 0; i < getAudioEntryCount(); i++) {
		getAudioEntry(i).stop();
	}
}
public boolean containsDataType(String datatype) {
	for(int i = 0; i < getAudioEntryCount(); i++) {
		String s = getAudioEntry(i).getDataType();
		// Matches any entry's data type, ignoring case.
		if(s.equalsIgnoreCase(datatype)) return true;
	}
	return false;
}
private boolean isConflict(AudioEntry audio, double insertionPoint, double insertionDuration) {
		AudioEntry t = null;
		boolean invalid = false;
		for(int i = 0; i < children.size(); i++) {
			t = (AudioEntry)children.get(i);
			if(t == audio) {
				continue;
			}
			// Only strict gaps skip a child, so touching ends conflict: a child from 0 to 5
			// conflicts with an insertion starting at 5.
			if((t.getStartTime() + t.getDuration() < insertionPoint)
				|| (insertionPoint + insertionDuration < t.getStartTime())) continue;

			invalid = true;
		}
	return invalid;
}
///////////////////////////////////////////////
//MutableTimelineTrack methods
//////////////////////////////////////////
public boolean setTime(int x, double start, double duration) {
	if(x < 0 || x >= getChildCount())
		throw new IllegalArgumentException("There is no entry with the index " + x);
	AudioEntry e = (AudioEntry)getChildAt(x);
	// A negative duration is normalized: start 5 with duration -2 gives start 3 and length 2.
	double
		t1 = Math.min(start, start+duration),
		t2 = Math.max(start, start+duration);

	t2 = t2-t1;
	if(JTimeline.proofInsertion(this, e, t1,t2)) {
		e.setDuration(0);
		e.setStartTime(t1);
		e.setDuration(t2);
		return true;
	}
	return false;
}
/**
 * An entry not yet in the track is first added at the new start, which throws if that time is
 * occupied; the recursive call then finds it in the track and applies the new duration and loop
 * setting after the overlap check.
 */
public void setAudioEntry(AudioEntry e, double newStartTime, double newDuration, boolean newLoopStatus) throws Exception{
	if(children.contains(e)) {
		if(isConflict(e, newStartTime, newDuration)) throw new Exception("Illegal attempt to insert an audio entry in an audio track.");
		e.setDuration(newDuration);
		e.setLooping(newLoopStatus);
		e.setStartTime(newStartTime);
	}	else {
		addAudioEntry(e, newStartTime);
		setAudioEntry(e, newStartTime, newDuration, newLoopStatus);
	}
}
public void removeAudioEntry(AudioEntry e) {
	children.remove(e);
}
}
