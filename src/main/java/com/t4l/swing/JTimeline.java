package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.WatchableVector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

/** A component used for viewing and editing multiple audio timelines.
 */
public class JTimeline extends JComponent {
	public static final String SELECTED_TIME_PROPERTY = "selected time";
	public static final String SELECTED_START_TIME_PROPERTY = "selected start time";
	public static final String SELECTED_END_TIME_PROPERTY = "selected end time";
	public static final String ZOOM_PROPERTY = "timeline zoom";
	public static final String TIME_SELECTION_ENABLED = "time selection enabled";
	public static final String TICK_PROPERTY = "tick property";
	public static final String FPS_PROPERTY = "fps property";
	public static final String TRACK_COUNT_PROPERTY = "track count property";
	public static final String LIMITING_TRACK_PROPERTY = "limiting track property";
	public static final String PAINT_THUMB_TIME_PROPERTY = "paint thumb time";
	public static final String INVERTED_TRACKS_PROPERTY = "inverted tracks";

	WatchableVector tracks;
	private int fps;
	private float zoom;

	/** This function proofs insertion of an audio clip onto a specific track at
	  * a specific start time.
	  */
	public static boolean proofInsertion(TimelineTrack track,
		VectorSelectableNode entry, double startTime, double duration) {
		// Treats each clip's interval as closed, so a new range that starts or ends exactly where
		// another clip ends or starts is rejected. The entry being moved is skipped so it never
		// collides with its own old position.
		for (int i = 0; i < track.getChildCount(); i ++) {
			AudioEntry c = (AudioEntry)track.getChildAt(i);
			if (c == entry) continue;
			double t1 = c.getStartTime();
			double t2 = c.getStartTime() + c.getDuration();
			// Rejects when the new start falls inside an existing clip. For example, a clip at 2.0
			// lasting 3.0 spans 2.0 to 5.0, so a start of 5.0 is refused.
			if (startTime >= t1 && startTime <= t2) return false;
			if (startTime+duration >= t1 && startTime+duration <= t2)
				return false;
			// Covers the case the two endpoint tests miss, where the new range strictly contains
			// an existing clip on both sides.
			if (startTime < t1 && startTime+duration > t2) return false;
		}
		return true;
	}

	private int tickLength = 5;
	private int trackCount = 0;
	private TimelineTrack limitingTrack;
	private double selectedTime;
	private double selectionStartTime;
	private double selectionEndTime;
	private boolean paintingThumbTime = true;
	private boolean inverted = false;

	private ListDataListener listDataListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			refreshTrackInfo();
		}
		public void intervalAdded(ListDataEvent e) {
			refreshTrackInfo();
		}
		public void intervalRemoved(ListDataEvent e) {
			refreshTrackInfo();
		}
	};

	// Support for editing capabilities
	DocumentEditor docEditor;
	boolean timeSelectionEnabled = false;
	BasicTimelineUI ui;

	/** Designate the list of tracks used in the timeline.  You should
	  * guarantee that the list size does not change unless you fire a
	  * list data changed event.
	  */
	public void setTracks(WatchableVector v) {
		// Re-setting the same vector returns early so the listener is never registered twice.
		if (v == tracks) return;
		if (tracks != null) tracks.removeListDataListener(listDataListener);
		tracks = v;
		// A null argument fails here, after the old list has already been detached.
		tracks.addListDataListener(listDataListener);

		// Fires a synthetic change so the track count and layout match the new list at once.
		listDataListener.contentsChanged(
			new ListDataEvent(this, 0, 0, v.size())
		);
	}

	/** Set the length of a tick as measured in pixels
	  */
	public void setTickLength(int i) {
		int oldTickLength = tickLength;
		tickLength = i;
		if (oldTickLength != i)
			firePropertyChange(TICK_PROPERTY, oldTickLength, tickLength);
	}

	/** Get the length of a tick as measured in pixels
	  */
	public int getTickLength() {
		return tickLength;
	}

	/** Retrieves the track that is forcing the timeline to end its duration.
	  */
	public TimelineTrack getLimitingTrack() { return limitingTrack; }

	/** Returns the frame rate of the time ruler
	  */
	public int getFPS() { return fps; }

	/** Defines the frame rate of the time ruler
	  */
	public void setFPS(int newFPS) {
		int oldFPS = fps;
		fps = newFPS;
		if (fps != oldFPS) firePropertyChange(FPS_PROPERTY, oldFPS, fps);
	}

	/** Determines the index of the limiting track within the channel
	  * hierarchy.
	  */
	public int getLimitingTrackIndex() {
		// Returns -1 when there is no limiting track or it is not in the list.
		return tracks.indexOf(limitingTrack);
	}

	/** Determines if this timeline's tracks are drawn with the first channel
	  * at the bottom and the last channel at the top.
	  */
	public boolean isInverted() {
		return inverted;
	}

	/** Indicates that this component is focus traversable.
	  */
	public boolean isFocusTraversable() { return true; }

	/** Return the current time selection.
	  */
	public double getSelectedTime() { return selectedTime; }
	public double getSelectionStartTime() { return selectionStartTime; }
	public double getSelectionEndTime() { return selectionEndTime; }
	public void setSelectedTime(double time) {
		double oldSelectedTime = selectedTime;
		selectedTime = time;
		if (oldSelectedTime != selectedTime) {
			firePropertyChange(
				SELECTED_TIME_PROPERTY, oldSelectedTime, selectedTime
			);
		}
	}
	public void setSelectionStartTime(double time) {
		double oldSelectionStart = selectionStartTime;
		selectionStartTime = time;
		if (oldSelectionStart != selectionStartTime) {
			firePropertyChange(
				SELECTED_START_TIME_PROPERTY,
				oldSelectionStart, selectionStartTime
			);
		}
	}
	public void setSelectionEndTime(double time) {
		double oldSelectionEnd = selectionEndTime;
		selectionEndTime = time;
		if (oldSelectionEnd != selectionEndTime) {
			firePropertyChange(
				SELECTED_END_TIME_PROPERTY,
				oldSelectionEnd, selectionEndTime
			);
		}
	}

	/**
	 * Returns whether the value actually changed. The UI is asked to resync its time ruler because
	 * the track order on screen flips.
	 */
	public boolean setInverted(boolean b) {
		if (inverted == b) return false;
		inverted = b;
		firePropertyChange(
			INVERTED_TRACKS_PROPERTY, new Boolean(!b), new Boolean(b)
		);
		notifyTimeChanged();
		return true;
	}

	public float getZoom() { return zoom; }
	public void setZoom(float value) {
		float oldZoom = zoom;
		zoom = value;
		if (oldZoom != zoom) firePropertyChange(ZOOM_PROPERTY, oldZoom, zoom);
	}

	/** Sets the mode necessary for time selections.
	  */
	public void setTimeSelectionEnabled(boolean b) {
		boolean oldB = timeSelectionEnabled;
		timeSelectionEnabled = b;
		if (b != oldB) {
			firePropertyChange(
				TIME_SELECTION_ENABLED, new Boolean(oldB), new Boolean(b)
			);
		}
	}

	/** Mutates the channel that will define the duration of the whole timeline.
	  * This track will also be non-mutable.
	  */
	public void setLimitingTrack(TimelineTrack track) {
		TimelineTrack oldLimitingTrack = limitingTrack;
		limitingTrack = track;
		if (track != oldLimitingTrack) {
			firePropertyChange(
				LIMITING_TRACK_PROPERTY, oldLimitingTrack, track
			);
		}
	}

	/** Resizes an entry to the given start time and duration.  Note that
	  * startTime is relative to the entire timeline, not within a specific
	  * track.
	  */
	public void resizeEntry(
		TimelineTrack t, int entryIndex, double startTime, double duration
	) {
		// Failures to build or perform the change are only printed, so the timeline keeps its
		// previous state.
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(
				docEditor,
				(AudioEntry)t.getChildAt(entryIndex),
				startTime,
				duration,
				(AudioTrack)t
			);
			// The hook refreshes the time ruler whenever the action runs, because a resize can
			// change the overall duration.
			action.addActionHook(new Runnable() {
				public void run() { notifyTimeChanged(); }
			});
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Moves a series of clips forward or back in time and
	  * optionally to another channel to maintain vertical relationship.  This
	  * action uses a CombinedAction.
	  * @param list The list of clips to move
	  * @param timeDisplacement The time displacement, in seconds of each clip.
	  * @param trackDisplacement The track displacement, in tracks, of each clip.
	  */
	public void translateEntries(
		List list, double timeDisplacement, int trackDisplacement
	) {
		// Each clip becomes one action, and they run together as a single CombinedAction so the
		// move is applied as one step.
		Vector v = new Vector();

		Iterator i = list.iterator();
		try {
			while (i.hasNext()) {
				Object obj = i.next();
				try {
					AudioEntry e = (AudioEntry)obj;
					double newStartTime = e.getStartTime() + timeDisplacement;
					double newDuration = e.getDuration();
					AudioTrack oldTrack = (AudioTrack)e.getParent();
					VectorSelectableNode n =
						(VectorSelectableNode)oldTrack.getParent();
					// The target track is picked by sibling index plus the displacement. An index
					// outside the parent's range throws here, and the return below then drops the
					// whole move.
					AudioTrack newTrack =
						(AudioTrack)n.getChildAt(
							n.getIndex(oldTrack)+trackDisplacement
						);

					Action action = new ChangeAudioEntryAction(
						docEditor, e, newStartTime, newDuration, newTrack
					);
					v.add(action);
				} catch (Exception e) {
					ErrorManager.println(e);
					// One bad clip abandons every move, so nothing is performed partially.
					return;
				}
			}
			CombinedAction action = new CombinedAction(
				(Action[])v.toArray(new Action[v.size()])
			);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public boolean isDraggingSupported(int trackIndex, int entryIndex) {
		// trackIndex is not range-checked, so an index outside the list throws rather than
		// returning false.
		TimelineTrack track = (TimelineTrack)tracks.get(trackIndex);
		if (!(track instanceof AudioTrack)) return false;
		if (entryIndex < 0 || entryIndex >= track.getChildCount()) return false;
		return true;
	}

	/** Returns the number of tracks in this timeline
	  */
	public int getTrackCount() { return trackCount; }

	/** Indicates whether or not the track at the given track index
	  * is mutable, or changeable.
	  */
	public boolean isTrackMutable(int trackIndex) {
		// The limiting track is never mutable, even if it is a MutableTimelineTrack, because it
		// fixes the timeline's duration.
		TimelineTrack t = getTimelineTrack(trackIndex);
		// Check to see if we are forcing a duration.
		if ( getLimitingTrack() == t ) return false;
		if ( t instanceof MutableTimelineTrack ) return true;
		return false;
	}

	/** Returns the duration, in seconds, that this timeline spans.
	  * This is the longest channel, in other words.
	  */
	public double getDuration() {
		// When a limiting track is set, its length alone is the duration, even if other tracks run
		// longer.
		if (limitingTrack != null)
			return getTrackDuration(limitingTrack);

		// With no tracks, or only empty ones, the duration is 0.
		double max = 0;
		for (int i = 0; i < tracks.size(); i ++) {
			double t = getTrackDuration(getTimelineTrack(i));
			if (t > max) max = t;
		}
		return max;
	}

	/** Returns the duration, in seconds, that the given track spans.
	  */
	public double getTrackDuration(TimelineTrack track) {
		// Assumes the last child ends latest, so the track end is the start plus the duration of
		// that child. An empty track gives 0.
		int i = track.getChildCount() - 1;
		if (i == -1) return 0;

		return track.getStartTimeOfChild(i) + track.getDurationOfChild(i);
	}

	public TimelineTrack getTimelineTrack(int index) {
		Object obj = tracks.get(index);
		// Reports the actual element type instead of a bare cast failure. A null element would
		// throw NullPointerException here.
		if (!(obj instanceof TimelineTrack))
			throw new ClassCastException(
				"Illegal object type \"" + obj.getClass().getName() + "\""
			);
		else return (TimelineTrack)obj;
	}

	public int getIndexOf(TimelineTrack t) {
		return tracks.indexOf(t);
	}

	public boolean isPaintingThumbTime() {
		return paintingThumbTime;
	}

	public boolean setPaintingThumbTime(boolean b) {
		if (b == paintingThumbTime) return false;
		paintingThumbTime = b;
		firePropertyChange(
			PAINT_THUMB_TIME_PROPERTY, new Boolean(!b), new Boolean(b)
		);
		return true;
	}

	/** Indicates that duration has changed.  This will bring the time ruler
	  * in sync with the actual duration.
	  */
	public void notifyTimeChanged() {
		// Skipped while the component is off screen. The UI call is deferred to the event thread.
		if (!isShowing()) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { ui.notifyTimeChanged(); }
		});
	}

	public BasicTimelineUI getUI() { return ui; }

	public void setUI(ComponentUI ui) {
		// A UI that is not a BasicTimelineUI throws ClassCastException before the superclass sees
		// it.
		this.ui = (BasicTimelineUI)ui;
		super.setUI(ui);
	}

	private void refreshTrackInfo() {
		int oldTrackCount = trackCount;
		trackCount = tracks.size();

		// Layout is only redone when the count changes, so edits that keep the count rely on
		// repaint alone.
		if (oldTrackCount != trackCount) {
			firePropertyChange(TRACK_COUNT_PROPERTY, oldTrackCount, trackCount);
			invalidate();
			revalidate();
		}
	}

	public JTimeline(
		WatchableVector tracks,
		int limitingIndex,
		int fps,
		SelectionModel selectionModel,
		DocumentEditor docEditor
	) {
		// Setting the tracks first lets refreshTrackInfo and the limiting-track lookup see the
		// list.
		setTracks(tracks);
		setFPS(fps);
		// A limitingIndex of -1 means there is no limiting track.
		if (limitingIndex != -1)
			setLimitingTrack((TimelineTrack)tracks.get(limitingIndex));
		// Explicit refresh, although setTracks has already fired a synthetic change.
		refreshTrackInfo();
		setRequestFocusEnabled(true);
		setFocusable(true);
		setUI(new BasicTimelineUI(this, selectionModel));

		this.docEditor = docEditor;
		if (docEditor != null) {
			docEditor.getActionManager().
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					boolean repaint = false;
					// A combined action triggers a repaint only if it contains a
					// ChangeAudioEntryAction, matched by class name.
					if (src instanceof CombinedAction) {
						CombinedAction action = (CombinedAction)src;
						// The class is looked up once and then cached.
						Class c = changeAudioEntryActionClass;
						if (c == null) {
							try {
								c = Class.forName(
									"com.t4l.audio.action.ChangeAudioEntryAction"
								);
							} catch (ClassNotFoundException e1) {
								throw new NoClassDefFoundError(e1.getMessage());
							}
							changeAudioEntryActionClass = c;
						}
						repaint = action.containsAction(c.getName());
					}
					if (src instanceof ChangeAudioEntryAction)
						repaint = true;
					if (repaint) repaint();
				}
			});
		}
	}

	public boolean isTimeSelectionEnabled() { return timeSelectionEnabled; }
	public SelectionModel getSelectionModel() {
		if (docEditor == null) return null;
		return docEditor.getSelectionModel();
	}

	/**
	 * Shared by every timeline and filled lazily by the first combined action seen.
	 */
	private static Class changeAudioEntryActionClass;

}
