package com.t4l.swing.timeline;

/**
 * A timeline track whose entries can be moved and resized.
 */
public interface MutableTimelineTrack extends TimelineTrack {
	/**
	 * Moves/resizes the entry at the index to start at start (seconds) and last duration
	 * (seconds). Returns false (and changes nothing) when the new place is not allowed, for
	 * example because it overlaps another entry.
	 */
	public boolean setTime(int index, double start, double duration);
}
