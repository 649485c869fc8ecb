/*
 * A tree node that exposes one VisualCanvasGroup, always its first child, as an animation's
 * frames, with every later child being an AudioTrack. All frame queries (count, size, durations,
 * painting) go to the group kept in the final field. A list-data listener re-checks that child
 * layout after each change while strict rules are on, which is the default. Copies clone every
 * child, assign() reshapes the track list to match another animation, and the XML constructor
 * rebuilds the children from "child" tags.
 */
package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class VisualTreeAnimation extends VectorSelectableNode
		implements 	Animation, Assignable {

	public static Dimension playbackImageSize = null;
	/**
	 * Set to the node at child 0 in every constructor; assign() redefines its contents instead of
	 * swapping in a new object, so existing references to it stay valid.
	 */
	final VisualCanvasGroup group;
	
	/**
	 * All three change kinds run the same full check. Each constructor attaches this listener only
	 * after its own initial inserts, so those inserts are not checked by it.
	 */
	ListDataListener listDataListener = new ListDataListener() {
		/**
		 * The first node must be a VisualCanvasGroup, otherwise there's trouble.
		 */
		public void contentsChanged(ListDataEvent e) {
			proofTreeIntegrity();
		}
		public void intervalAdded(ListDataEvent e) {
			proofTreeIntegrity();
		}

		public void intervalRemoved(ListDataEvent e) {
			proofTreeIntegrity();
		}
	};
	
	/**
	 * When strict rules are on, verifies that the first child is a
	 * VisualCanvasGroup and every other child is an AudioTrack.
	 */
	private void proofTreeIntegrity() {
		if (!isStrictRules()) return;

		// An empty tree fails with the same message as a wrong first child, since there is no
		// group at all.
		if (getRealChildCount() == 0)
			throw new RuntimeException(FIRST_CHILD_ERROR);
		Object firstChild = getChildAt(0);
		if (!(firstChild instanceof VisualCanvasGroup)) {
			System.err.println("firstChild.getClass().getName() = " + firstChild.getClass().getName());
			throw new RuntimeException(FIRST_CHILD_ERROR);
		} else {
			//All other nodes must be audio tracks!
			for (int i=1; i<getRealChildCount(); i++) {
				Object child = getChildAt(i);
				if (!(child instanceof AudioTrack)) {
					throw new RuntimeException(
						"getChildAt(" + i +") was an object of type " +
						child.getClass().getName() +
						".  Every element of this tree except the first node must be an AudioTrack."
					);
				}
			}
		}
	}
	static final String FIRST_CHILD_ERROR =
		"The first element of a VisualTreeAnimation must always be a VisualCanvasGroup.  "+
		"Removing this object is not allowed; if you wish to replace it, instead use "+
		"VisualCanvasGroup.assign().  Other objects might have already made a pointer to "+
		"this object, so redefining the existing group is better than replacing it.";
	public static final String STRICT_RULES_KEY = "enforce order";
	public void setStrictRules(boolean strictRules) {
		setValue(STRICT_RULES_KEY, new Boolean(strictRules));
	}
	public boolean isStrictRules() {
		Boolean strict = (Boolean) getValue(STRICT_RULES_KEY);
		// Never having set the key counts as strict, so a new animation checks its layout until
		// setStrictRules(false) is called.
		if (strict == null) return true;
		else return strict.booleanValue();
	}
	public VisualTreeAnimation(VisualCanvasGroup vcg) {
		group = vcg;
		insert(group);
		addListDataListener(listDataListener);
		// This enforces the layout immediately, since insert() ran before the listener was attached.
		proofTreeIntegrity();
	}
	/**
	 * Builds the valid layout directly (group, then the given number of empty tracks), so no check
	 * is run here.
	 */
	public VisualTreeAnimation(int audioTrackCount) {
		group = new VisualCanvasGroup(true);
		insert(group);
		for (int i=0; i<audioTrackCount; i++) {
			insert(new AudioTrack());
		}
		addListDataListener(listDataListener);
	}
	
	/**
	 * Same as assign(obj, true).
	 */
	public void assign(Object obj) {
		assign(obj, true);
	}
	/**
	 * Reshapes this tree to the other's child count, then copies track by track from index 1. For
	 * example, with 1 group and 3 tracks here and 1 group and 1 track there, the first loop
	 * removes two children from the end, leaving the group untouched, and the for loop assigns
	 * only child 1. The casts assume both trees follow the group-then-tracks layout.
	 */
	public void assign(Object obj, boolean cloneChildren) {
		if (!(obj instanceof VisualTreeAnimation))
			throw new IllegalArgumentException("Object of class " +  obj.getClass().getName() + ".");
		VisualTreeAnimation other = (VisualTreeAnimation) obj;
		group.assign(other.group, cloneChildren);
		while(getChildCount() > other.getChildCount())
			remove(getChildCount()-1);
		while(getChildCount() < other.getChildCount())
			insert(new AudioTrack());
		for (int i=1; i<getChildCount(); i++) {
			AudioTrack track = (AudioTrack) getChildAt(i);
			AudioTrack otherTrack = (AudioTrack) other.getChildAt(i);
			track.assign(otherTrack, cloneChildren);
		}
	}
	public void addCanvas(VisualCanvas vc) {
		group.add(vc);
	}
	/**
	 * Clones each child in order; the clone of child 0 becomes the group before the list is added,
	 * and the listener is attached afterwards.
	 */
	public VisualTreeAnimation(VisualTreeAnimation source) {
		Vector v = new Vector();
		for (int i=0; i < source.getRealChildCount(); i++)
			v.add(((VectorSelectableNode) source.getChildAt(i)).clone() );
		group = (VisualCanvasGroup) v.get(0);
		addAll(v);
		addListDataListener(listDataListener);
	}
	/**
	 * Keys are loaded before the listener exists, so a stored strict-rules value is in force by
	 * the time addAll() notifies it. Cancellation is checked before each tag and once more after
	 * all children are added.
	 */
	public VisualTreeAnimation(XMLTag tag, Hashtable resources, ProgressMonitor pm) {
		loadKeys(tag, resources);
		addListDataListener(listDataListener);
		if (pm != null && !pm.isIndeterminate()) {
			int offset = XMLTag.getOffsetFromRoot(tag);
			if (offset < pm.getMaximum()) pm.setProgress(offset);
		}
		
		Vector kiddos = new Vector();
		for (int i=0; i<tag.getTagCount(); i++) {
			if (pm != null && pm.isCancelled())
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			// Tags with any other name are skipped; the type value is matched without regard to
			// case, and an unknown type stops loading with an exception.
			if (child.getName().toLowerCase().equals("child")) {
				String type = child.getTag("type").getValue();
				if (type.equalsIgnoreCase("chapter")) {
					//it's a VisualCanvasGroup
					VisualCanvasGroup group = new VisualCanvasGroup(child, resources, null, false, pm);
					kiddos.add(group);
				} else if (type.equalsIgnoreCase("audiotrack")) {
					//it's an AudioTrack
					AudioTrack audio = new AudioTrack(child, resources, pm);
					kiddos.add(audio);
				} else {
					//unknown at this point!
					throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type +"\"");
				}
			}
				//silently ignore any other tag names
		}
		
		addAll(kiddos);
		group = (VisualCanvasGroup) getChildAt(0);
		
		if (pm != null && pm.isCancelled())
			throw new UserCancelledException();
	}
	public boolean canAdjustFps() {
		return false;
	}
	public AudioTrack getAudioTrack(int index) {
		// Track indices are shifted by one past the group, so track 0 is child 1.
		return (AudioTrack) getChildAt(index+1);
	}
	public int getAudioTrackCount() {
		return getRealChildCount()-1;
	}
	public BufferedImage getBufferedImage(int frame) {
		return null;
	}
	public Object getFrame(int i) {
		return getCanvas(i);
	}
	public VisualCanvas getCanvas(int i) {
		return group.getCanvas(i);
	}
	public int getFrameCount() {
		return group.getCanvasCount();
	}
	public int getFrameLength(int which, int denominator) {
		// Rounds the duration times the denominator to the nearest whole number: 0.0417 × 600 =
		// 25.02, plus 0.5 gives 25.52, truncated to 25.
		return (int) (group.getCanvas(which).getDuration()*denominator+.5);
	}
	public int getHeight() {
		return group.getHeight();
	}
	public double getLength() {
		return group.getDuration();
	}
	public int getPreferredTimeScale() {
		return group.getPreferredTimeScale();
	}
	public int getWidth() {
		return group.getWidth();
	}
	public boolean isFrameAlphaEnabled(int frame) {
		return true; //Let nature (i.e., the images) take its course
	}
	public Rectangle[] paint(Graphics2D graphics, int i) {
		VisualCanvas canvas = getCanvas(i);
		canvas.paint(graphics, true, true);
		// Reports the whole canvas as the painted area, as a single rectangle at the origin.
		return new Rectangle[] { new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()) };
	}
	public void setFps(int fps) {
		// The frame rate cannot be changed, matching canAdjustFps() returning false.
		throw new UnsupportedOperationException();
	}
	public boolean isRenameable() {
		return true;
	}
	public boolean getAllowsChildren() {
		return true;
	}
	public Object clone() {
		// Goes through the copy constructor, so every child node is cloned.
		return new VisualTreeAnimation(this);
	}
	public String getXMLObjectType() {
		return "movie";
	}
}
