package com.t4l.swing.timeline;

import javax.swing.tree.TreeNode;

/**
 * A track of a timeline: a tree node whose children are entries laid along time. The timeline
 * asks each entry's start time and duration (in seconds) from the track.
 */
public interface TimelineTrack extends TreeNode {
	/** The start time of the child at the index, in seconds from the start of the timeline. */
	public double getStartTimeOfChild(int index);

	/** The duration of the child at the index, in seconds. */
	public double getDurationOfChild(int index);
}
