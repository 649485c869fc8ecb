package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.doc.Assignable;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ProgressMonitor;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

/**
 * A tree structure node consisting of VisualCanvas objects.
 * It may also have other canvas groups as children if
 * <CODE>acceptsCanvasGroups()</CODE> allows it.
 */
public class VisualCanvasGroup
    extends VectorSelectableNode
    implements Assignable, Serializable, TimelineTrack
{
	public static final long serialVersionUID = 8251963L;

	/**
	 * Provides a new CanvasGroup for the canvases.
	 */
	public VisualCanvasGroup(boolean acceptsCanvasGroups)
	{
		setAcceptsCanvasGroups(acceptsCanvasGroups);
		constructChildren();
	}

	// ---------------------------------------------------------------
	// Iterate Methods
	// ---------------------------------------------------------------

	/**
	 * Get a VCGIterator for this group.
	 */
	public Iterator getCanvasIterator()
	{
        // The iterator walks this group and its nested groups.
        return new VCGIterator(this);
    }

	public void constructChildren()
	{
		// The listener must be attached only once. It is only added when the child list did not
		// exist before the superclass created it, so calling this method again from assign() does
		// not stack duplicate listeners.
		boolean add = (children==null);
		super.constructChildren();
		// Add a listener that will invalidate dependent durations.

		if (add)
		{
			children.addListDataListener(new ListDataListener()
			{
				public void contentsChanged(ListDataEvent event)
				{
					// Any change to this group's children changes the duration of this group and
					// of every enclosing group. The walk clears each cached value and stops at the
					// first ancestor that is not a VisualCanvasGroup.
					TreeNode r = VisualCanvasGroup.this;
					while (r instanceof VisualCanvasGroup)
					{
						VisualCanvasGroup vcg = (VisualCanvasGroup)r;
						// A negative value makes getDuration() recompute on its next call.
						vcg.cachedDuration = -1;
						r = r.getParent();
					}
				}
				public void intervalAdded(ListDataEvent event)
				{
					contentsChanged(event);
				}
				public void intervalRemoved(ListDataEvent event)
				{
					contentsChanged(event);
				}
			});
		}

	}

	/**
	 * Returns the canvas at a time while adding the durations of each canvas as you
	 * descend the tree structure.
	 * @return null if the time provided is greater than the entire animation.
	 */
	public VisualCanvas getCanvasAtTime(double timeInSeconds)
	{
        // The time is relative to the start of this group. Each child's duration is subtracted
        // once the time falls past that child. For example, with children lasting 2 and 3 seconds,
        // a time of 4 skips the first child, becomes 2, and selects the second child.
        Object vcg;
        float duration;
		for (int index = 0; index < this.getRealChildCount(); index++)
		{
            vcg = getChildAt(index);
			if (vcg instanceof VisualCanvas)
            {
                duration = ((VisualCanvas)vcg).getDuration();
                if (timeInSeconds < duration)
				            return (VisualCanvas) vcg;
            }
        else
        {
            // Any child that is not a VisualCanvas is cast to a group here. Only canvases and
            // groups are expected as children.
            duration = ((VisualCanvasGroup)vcg).getDuration();
            if (timeInSeconds < duration)
                return ((VisualCanvasGroup)vcg).getCanvasAtTime(timeInSeconds);
        }
		    timeInSeconds -= duration;
		}

		// The time is at or beyond the total duration. A negative time returns the first child
		// instead.
		return null; // not found.
	}

	/**
	 * Returns the duration of the object at a given child index.
	 */
	public double getDurationOfChild(int index)
	{
		Object child = getChildAt(index);
		if (child instanceof VisualCanvas)
		{
			return ((VisualCanvas)child).getDuration();
		}
		else if (child instanceof VisualCanvasGroup)
		{
			return ((VisualCanvasGroup)child).getDuration();
		}
		else if (child ==  null)
		{
			// A null child means the tree is corrupt, and the counts are included in the message
			// to help locate it.
			throw new NullPointerException("Null child found at index " + index + ".  getChildCount()=" + this.getChildCount());
		}
		else
		{
			throw new RuntimeException("Unexpected child of class " + child.getClass().getName());
		}
	}
	/**
	 * Returns the start time of the child at the given index, i.e. the sum of
	 * the durations of all preceding children.
	 */
	public double getStartTimeOfChild(int index)
	{
		double sum = 0.0;
		for (int pastI=0; pastI<=(index-1); pastI++)
		{
			sum += getDurationOfChild(pastI);
		}
		return sum;
	}

	// ---------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------

	private void writeObject(ObjectOutputStream out)
    	throws IOException
	{
        // The write order of version, flag and then node data must match readObject exactly.
        out.writeFloat(1.0f); /* version */
		out.writeBoolean(acceptsCanvasGroups());
		super.writeObjectData(out);
	}

	private void readObject(ObjectInputStream in)
    	throws IOException, ClassNotFoundException
	{
        // The version is read and discarded, but it still has to be consumed to keep the stream
        // aligned.
        in.readFloat(); /* version */
		setAcceptsCanvasGroups(in.readBoolean());
		// Transient fields come back as 0 after deserialization. A cached duration of 0 would look
		// valid, so the field is reset to force recomputation.
		cachedDuration = -1;
		assignLock = new Object();
		super.readObjectData(in);
	}

	/**
	 * Clears the thumbnails on the child canvases.
	 */
	public void clearThumbnails()
	{
		VisualCanvas[] canvases = getCanvases();
		for (int y = 0; y < canvases.length; y++)
		{
			canvases[y].clearThumbnails();
		}
	}

	/**
	 * Recurses into nested groups. Children that are neither canvases nor groups are skipped
	 * silently here, unlike in getCanvasCount().
	 */
	public void cache()
	{
        Object vcg;
		for (int index = 0; index < getRealChildCount(); index++)
		{
            vcg = getChildAt(index);
			if (vcg instanceof VisualCanvas)
            {
				((VisualCanvas)vcg).cache();
            }
			else if (vcg instanceof VisualCanvasGroup)
            {
				((VisualCanvasGroup)vcg).cache();
            }
		}
	}

	public void uncache()
	{
        Object vcg;
		for (int index = 0; index < getRealChildCount(); index++)
		{
            vcg = getChildAt(index);
			if (vcg instanceof VisualCanvas)
            {
				((VisualCanvas)vcg).uncache();
            }
			else if (vcg instanceof VisualCanvasGroup)
            {
				((VisualCanvasGroup)vcg).uncache();
            }
		}
	}

	/**
	 * Returns a new group object according to the XML code.
	 * @param thumbnailSize Indicates that a thumbnail of the provided size should be
	 * created for each <CODE>VisualCanvas</CODE>.
	 */
	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize, boolean printErrors, ProgressMonitor monitor)
	{
		// The children list must exist before loadKeys() and addAll() use it.
		super();

		constructChildren();

		// set properties of the group.
            loadKeys(tag, resources);

		// set the children as they are into the group.
		Vector kiddos = new Vector();
		// The monitor only shows the tag's position in the document, and only when that position
		// is under the maximum, so the bar never overflows.
		if (monitor != null && !monitor.isIndeterminate())
		{
			int progress = XMLTag.getOffsetFromRoot(tag);
			if (progress < monitor.getMaximum())
				monitor.setProgress(progress);
		}
            for (int index = 0; index < tag.getTagCount(); index++)
            {
			// Cancellation is checked before every child, including children of nested chapters,
			// because construction recurses with the same monitor.
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
                XMLTag child = tag.getTag(index);
                // Tags other than "child" hold the group's own properties and are ignored in this
                // loop.
                if (child.getName().toLowerCase().equals("child"))
                {
                XMLTag type = child.getTag("type");
                String value = type.getValue();
                if (value.equals("chapter")) {
                	kiddos.add(new VisualCanvasGroup(child, resources, thumbnailSize, printErrors, monitor));
                } else if (value.equals("canvas")) {
                	VisualCanvas newCanvas = new VisualCanvas(child, resources, printErrors, monitor);
                	// add in the thumbnail.
                	if (thumbnailSize != null)
                	{
                		// Requesting the thumbnail builds it as a side effect. The returned image
                		// is handed straight back to the shared image pool.
                		ImageUtilities.checkinImage(newCanvas.getThumbnail(null, thumbnailSize, false));
					}
					kiddos.add(newCanvas);
					newCanvas.cache();
                } else
                	throw new IllegalArgumentException("Unexpected child type in the this chapter: \"" + value + "\"");
                }
            }
        	// All children are added in one call after parsing, so a failure or cancellation part
        	// way through leaves no partial child list.
        	addAll(kiddos);

		// This second check catches a cancellation that happened during the last child.
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();

	}

	public String getXMLObjectType()
	{
		return "chapter";
	}

	/**
	 * Returns the number of VisualCanvas objects contained in this group
	 * and all of the children.
	 */
	public int getCanvasCount()
	{
		int count = 0;
        Object child;
		for (int index = 0; index < this.getRealChildCount(); index++)
		{
            child = getChildAt(index);
			if (child instanceof VisualCanvasGroup)
				count += ((VisualCanvasGroup)child).getCanvasCount();
			else if (child instanceof VisualCanvas)
				count++;
			else
				throw new RuntimeException("The child at index " + index + " of this CanvasGroup (" + this.toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + child.getClass().getName() + "\"");
		}
		return count;
	}

	/**
	 * Returns all of the canvases within this group, and all underlying
	 * groups, as a big group.
	 */
	public VisualCanvas[] getAllCanvases()
	{
		int count = getCanvasCount();
		if (count <= 0)
			return null;
		VisualCanvas[] all = new VisualCanvas[count];
		for (int i = 0; i < count; i++)
		{
			all[i] = getCanvas(i);
		}
		return all;
	}

	/**
	 * Returns the specified canvas.
	 * <P>
	 * Because the path to a canvas is less important than it's index, this
	 * only accepts indices.  You could trawl the tree structure manually or
	 * with a <CODE>VCGIterator</CODE> if you wanted to work with TreePaths.
	 * @param canvasIndex 0 for the first, etc.
	 * @return null if it "runs off the end"
	 */
	public VisualCanvas getCanvas(int canvasIndex)
	{
        Object child;
		for (int index = 0; index < getRealChildCount(); index++)
		{
            child = getChildAt(index);
			// Reaching 0 at a canvas means this canvas is the one requested.
			if ((canvasIndex == 0) && (!(child instanceof VisualCanvasGroup)))
			{
				if (child instanceof VisualCanvas)
					return (VisualCanvas)child;
				else
					throw new RuntimeException("The child at index " + index + " of this CanvasGroup (" + this.toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + child.getClass().getName() + "\"");
			}
			// Reaching 0 at a non-empty group means the first canvas inside that group is the one
			// requested. Empty groups fall through and contribute 0 to the count.
			if ((canvasIndex == 0) && (child instanceof VisualCanvasGroup) && (((VisualCanvasGroup)child).getCanvasCount() > 0))
			{
				return ((VisualCanvasGroup)child).getCanvas(0);
			}
			if (child instanceof VisualCanvasGroup)
			{
				// Each earlier subtree consumes as many indices as it holds canvases. For example,
				// asking for index 3 past a group of 2 canvases continues with index 1.
				int count = ((VisualCanvasGroup)child).getCanvasCount();
				if (canvasIndex < count)
					return ((VisualCanvasGroup)child).getCanvas(canvasIndex);
				else
					canvasIndex -= count;
			}
			else if (child instanceof VisualCanvas)
				canvasIndex--;
			else
				throw new RuntimeException("The child at index " + index + " of this CanvasGroup (" + this.toString() + ") was not a CanvasGroup or a VisualCanvas.  It was a \"" + child.getClass().getName() + "\"");
		}
		// The index is greater than or equal to getCanvasCount(), or it is negative.
		return null;
	}

	/**
	 * Only the children are compared, in order. Properties such as the name and the nested flag
	 * are not compared.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VisualCanvasGroup))
			return false;
		if (obj == this)
			return true;
		VisualCanvasGroup cg = (VisualCanvasGroup)obj;

        // See if the children are the same.
        if (cg.getRealChildCount() != getRealChildCount())
            return false;
        for (int index = 0; index < cg.getRealChildCount(); index++)
        	if (!cg.getChildAt(index).equals(getChildAt(index)))
        		return false;

		return true;
	}

	public VisualCanvasGroup(VisualCanvasGroup cg)
	{
        this(cg, true);
	}
	public VisualCanvasGroup(VisualCanvasGroup cg, boolean cloneChildren)
	{
		super();
		constructChildren();
		assign(cg, cloneChildren);
	}

	/**
	 * Creates a group with one canvas per frame of the animation, each set to
	 * the length of its frame.
	 */
	public VisualCanvasGroup(Animation anim, ProgressMonitor monitor, Dimension canvasSize, Dimension thumbnailSize, Color background, boolean keep_pb_images)
	{
		// Every frame becomes its own canvas. Its cadence is the frame's length in the animation's
		// preferred timescale.
		this(true);
		if (canvasSize == null)
		{
			// set the size based on the animation
			canvasSize = new Dimension(anim.getWidth(), anim.getHeight());
		}

		if (monitor != null)
		{
			monitor.setMaximum(anim.getFrameCount());
			monitor.setProgress(0);
			monitor.setIndeterminate(false);
		}
		// One pooled image is reused for every frame and returned to the pool after the loop.
		BufferedImage image = ImageUtilities.checkoutImage(anim.getWidth(), anim.getHeight());
		for (int frame = 0; frame < anim.getFrameCount(); frame++)
		{
			if (monitor != null)
			{
				if (monitor.isCancelled())
				{
					throw new UserCancelledException();
				}
				monitor.setProgress(frame);
			}

			VisualCanvas canvas = new VisualCanvas(Color.white, canvasSize.width, canvasSize.height);
			if (background == null)
			{
				canvas.setFillActive(false);
			} else
			{
				canvas.setFillActive(true);
				canvas.setFill(background);
			}
			canvas.setTimeScale(anim.getPreferredTimeScale());
			canvas.setCadence(anim.getFrameLength(frame, anim.getPreferredTimeScale()));
			canvas.setName(anim.getName() + " Frame " + (frame+1));

			Graphics2D g = (Graphics2D)image.createGraphics();
			
			// The shared buffer still holds the previous frame, so it is cleared to full
			// transparency first. The composite is then reset so that painting blends normally.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setComposite(AlphaComposite.SrcOver);

			anim.paint(g, frame);
			g.dispose();

			VisualImage vi = new VisualImage(image);
			vi.setName(anim.getName() + " Image " + (frame+1));
			canvas.add(vi, true);
			
			// Building the thumbnail also happens when keep_pb_images is set, even with no
			// thumbnail size. The result goes straight back to the pool.
			if (keep_pb_images || thumbnailSize != null)
			{
				ImageUtilities.checkinImage(canvas.getThumbnail(null, thumbnailSize, false));
			}
			canvas.cache();
			this.add(canvas);
		}
		ImageUtilities.checkinImage(image);
		this.setName(anim.getName() + " Group");
	}

	/**
	 * Assigns from another group, cloning its children.
	 */
	public void assign(Object an)
	{
		assign(an, true);
	}
	/**
	 * If <CODE>copyChildren</CODE> == true, the children are cloned.  Otherwise
	 * the other group's children are added to this group directly.
	 */
	public void assign(Object o, boolean copyChildren)
	{
		// A null argument ends in a NullPointerException when the message is built.
		if (!(o instanceof VisualCanvasGroup))
			throw new IllegalArgumentException("Illegal attempt to assign a VisualCanvasGroup from a " + o.getClass().getName() + ".");
		VisualCanvasGroup obj = (VisualCanvasGroup)o;
		{
			// copy non-inherrited properties over here.
			this.setAcceptsCanvasGroups(obj.acceptsCanvasGroups());

			constructChildren();

            // Existing children are dropped before the new ones are added, so the result mirrors
            // the source rather than appending to it.
            children.clear();
			// The document-root link is only set on the new children when this group is itself a
			// root. Otherwise it is left to the enclosing tree.
			boolean amRoot = (getParent() == null);
			Vector vectorToAdd;
			if (copyChildren)
			{
				vectorToAdd = new Vector();
				for (int index = 0; index < obj.getRealChildCount(); index++)
				{
					VectorSelectableNode thisChild = (VectorSelectableNode)obj.getChildAt(index);
					VectorSelectableNode newChild = null;
					if (thisChild instanceof VisualCanvas)
					{
						newChild = (VisualCanvas)(((VisualCanvas)thisChild).clone());
					}
					else if (thisChild instanceof VisualCanvasGroup)
					{
						newChild = (VisualCanvasGroup)(((VisualCanvasGroup)thisChild).clone(copyChildren));
					}
					else
					{
						newChild = (VectorSelectableNode)thisChild.clone();
					}
					vectorToAdd.add(newChild);
					if (amRoot)
					{
						setRoot(this, newChild);
					}
				}
			}
			else
			{
				// Without copying, the very node objects of the source are added here, so the
				// source and this group share them.
				vectorToAdd = obj.children;
				if (amRoot)
				{
					// Handle connecting the IDs.
					for (int index = 0; index < vectorToAdd.size(); index++)
					{
						VectorSelectableNode child = (VectorSelectableNode)vectorToAdd.get(index);
						setRoot(this, child);
					}
				}
			}
			// While assigning, proofID() is suppressed.
			synchronized (assignLock)
			{
			    assigning++;
			    try {
			    	this.addAll(vectorToAdd);
			    } finally
			    {
			        // The decrement is in a finally block so that an exception during addAll()
			        // cannot leave proofID() disabled for good.
			        assigning--;
			    }
			}

			// set component properties.
			assignValues(obj,false);
		}
	}
	/**
	 * Recursively tags the child and its whole subtree with the same "document root" value.
	 */
	protected void setRoot(VectorSelectableNode root, VectorSelectableNode child)
	{
		child.setTransientValue("document root", root);
		for (int index = 0; index < child.getRealChildCount(); index++)
		{
			VectorSelectableNode subchild = (VectorSelectableNode)child.getChildAt(index);
			setRoot(root, subchild);
		}
	}
	private transient Object assignLock = new Object();
	private transient int assigning = 0;
	/**
	 * This returns false while any assign() is in progress on this group, instead of checking IDs
	 * against a half-built tree.
	 */
	protected boolean proofID(VectorSelectableNode root)
	{
		synchronized (assignLock)
		{
		    if (assigning > 0)
		    {
			      return false;
		    } else
		    {
			      boolean good = super.proofID(root);
			      return good;
		    }
		}
	}

	public boolean getAllowsChildren()
	{
		return true; // this is always a valid group.
	}

	/**
	 * Adds a page (or a nested group, if accepted) after the last child.
	 */
	public void add(VectorSelectableNode child)
	{
		insert(child, getRealChildCount());
	}

	public Object clone()
	{
		return new VisualCanvasGroup(this);
	}
	public Object clone(boolean copyChildren)
	{
		return new VisualCanvasGroup(this, copyChildren);
	}

	// ---------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------

	public static final String ACCEPT_CANVAS_GROUPS_KEY = "nested";
	/**
	 * An unset key counts as accepting nested groups.
	 */
	public boolean acceptsCanvasGroups()
	{
		Boolean b = (Boolean)getValue(ACCEPT_CANVAS_GROUPS_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public void setAcceptsCanvasGroups(boolean f)
	{
		setValue(ACCEPT_CANVAS_GROUPS_KEY, f ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Only canvases are always accepted. Groups are accepted only when the nested flag allows
	 * them, and any other node is refused.
	 */
	public boolean canAcceptChild(TreeNode child)
	{
		if (child instanceof VisualCanvas)
			return true;
		else if ((child instanceof VisualCanvasGroup) && (this.acceptsCanvasGroups()))
			return true;
		else
			return false;
	}

	/**
	 * Returns the start time of a group relative to this group.  The group must
	 * be a descendant
	 * and must be descended from <CODE>VisualCanvasGroup</CODE> objects.
	 * @param group Cannot be null.
	 * @throws IllegalArgumentException If the group is not a descendant.
	 * @throws RuntimeException If the tree path from the canvas to the group contains
	 * objects other than VisualCanvasGroup objects.
	 */
	public double getStartTimeOfGroup(VisualCanvasGroup group)
	{
		// Quick check.
		if (group == this)
			return 0.0;

		// Careful check.
		VectorSelectableNode parent = (VectorSelectableNode)group.getParent();
		if (parent == null)
			throw new IllegalArgumentException("The group argument does not belong to this group.  (It has no parent.)");
		// encapPath records whether this group was found among the ancestors. encapVCG records
		// whether every node between the argument and this group is a VisualCanvasGroup. Ancestors
		// above this group do not affect encapVCG.
		boolean encapPath = false, encapVCG = true;
		if ( !(parent instanceof VisualCanvasGroup) )
			encapVCG = false;
		if (parent == this)
			encapPath = true;

		// The walk goes all the way to the tree root. Only nodes passed before reaching this group
		// can clear encapVCG.
		while (parent != null)
		{
			parent = (VectorSelectableNode)parent.getParent();
			if (parent == this)
				encapPath = true;
			// see if what we have passed over is a canvasgroup object
			if ((!(parent instanceof VisualCanvasGroup)) && !encapPath)
			{
				encapVCG = false;
			}
		}

		if (!encapPath)
			throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
		else if (!encapVCG)
			throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");

		// For each level, the durations of the earlier siblings are added, and then the walk
		// climbs one level. For example, a group that is the second child (after 4 s) of a child
		// that itself starts 10 s into this group starts at 14 s.
		double sum = 0.0;
		VectorSelectableNode child = group;
		VisualCanvasGroup parentVCG = (VisualCanvasGroup)child.getParent();
		int parentIndex = parentVCG.getIndex(child);

		while (true)
		{
			for (int index = 0; index < parentIndex; index++)
			{
				Object obj = parentVCG.getChildAt(index);

				// find the start time of the child.
				if (obj instanceof VisualCanvas)
				{
					sum += ((VisualCanvas)obj).getDuration();
				}
				else
				{
					sum += ((VisualCanvasGroup)obj).getDuration();
				}
			}

			if (parentVCG == this)
				return sum;
			child = parentVCG;
			parentVCG = (VisualCanvasGroup)parentVCG.getParent();
			if (parentVCG == null)
				throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
			parentIndex = parentVCG.getIndex(child);
		}



	}
	/**
	 * Returns the start time of a canvas relative to this group.  The canvas must
	 * be a descendant
	 * and must be descended from <CODE>VisualCanvasGroup</CODE> objects.
	 * <P>
	 * This code makes no attempt to make it faster to generate the information
	 * from one call to the next, so it is going to be slow.
	 * @throws IllegalArgumentException If the canvas is not a descendant.
	 * @throws RuntimeException If the tree path from the canvas to the group contains
	 * objects other than VisualCanvasGroup objects.
	 */
	public double getStartTimeOfCanvas(VisualCanvas canvas)
	{
		// Validate the path to this group.
    VectorSelectableNode parent = (VectorSelectableNode)canvas.getParent();
		if (parent == null)
			throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
		// This applies the same path validation as getStartTimeOfGroup().
		boolean encapPath = false, encapVCG = true;
		if ( !(parent instanceof VisualCanvasGroup) )
			encapVCG = false;
		if (parent == this)
			encapPath = true;

		while (parent != null)
		{
			parent = (VectorSelectableNode)parent.getParent();
			if (parent == this)
				encapPath = true;
			// see if what we have passed over is a canvasgroup object
			if ((!(parent instanceof VisualCanvasGroup)) && !encapPath)
			{
				encapVCG = false;
			}
		}

		if (!encapPath)
			throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
		else if (!encapVCG)
			throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");


		double sum = 0.0;
		VectorSelectableNode child = canvas;
		VisualCanvasGroup parentVCG = (VisualCanvasGroup)child.getParent();
		int parentIndex = parentVCG.getIndex(child);

		while (true)
		{
			for (int index = 0; index < parentIndex; index++)
			{
				Object obj = parentVCG.getChildAt(index);

				// find the start time of the child.
				if (obj instanceof VisualCanvas)
				{
					sum += ((VisualCanvas)obj).getDuration();
				}
				else
				{
					sum += ((VisualCanvasGroup)obj).getDuration();
				}
			}

			if (parentVCG == this)
				return sum;
			child = parentVCG;
			parentVCG = (VisualCanvasGroup)parentVCG.getParent();
			if (parentVCG == null)
				throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
			parentIndex = parentVCG.getIndex(child);
		}
	}

	/**
	 * Returns the index of this Canvas among all canvases of this group.
	 */
	public int getIndexOfCanvas(VisualCanvas canvas)
	{
		// Validate the path to this group.
    VectorSelectableNode parent = (VectorSelectableNode)canvas.getParent();
		if (parent == null)
			throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
		boolean encapPath = false, encapVCG = true;
		if ( !(parent instanceof VisualCanvasGroup) )
			encapVCG = false;
		if (parent == this)
			encapPath = true;

		while (parent != null)
		{
			parent = (VectorSelectableNode)parent.getParent();
			if (parent == this)
				encapPath = true;
			// see if what we have passed over is a canvasgroup object
			if ((!(parent instanceof VisualCanvasGroup)) && !encapPath)
			{
				encapVCG = false;
			}
		}

		if (!encapPath)
			throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
		else if (!encapVCG)
			throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");


		// This works like the start-time sum, but it counts canvases. An earlier sibling canvas
		// adds 1, and an earlier sibling group adds its canvas count.
		int sum = 0;
		VectorSelectableNode child = canvas;
		VisualCanvasGroup parentVCG = (VisualCanvasGroup)child.getParent();
		int parentIndex = parentVCG.getIndex(child);

		while (true)
		{
			for (int index = 0; index < parentIndex; index++)
			{
				Object obj = parentVCG.getChildAt(index);

				// find the index of the child.
				if (obj instanceof VisualCanvas)
				{
					sum++;
				}
				else
				{
					sum += ((VisualCanvasGroup)obj).getCanvasCount();
				}
			}

			if (parentVCG == this)
				return sum;
			child = parentVCG;
			parentVCG = (VisualCanvasGroup)parentVCG.getParent();
			if (parentVCG == null)
				throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
			parentIndex = parentVCG.getIndex(child);
		}
	}

	/**
	 * Gets the canvas after the Canvas "canvas" in this group
	 * Returns the first Canvas if "canvas" is the last canvas in the group (i.e.: Does a Wrap)
	 * Throws an exception if "canvas" isn't a Canvas of this group
	 */
	public VisualCanvas getNextCanvas(VisualCanvas canvas){
        
		int i = getIndexOfCanvas(canvas);
		// The -1 branch cannot be reached from getIndexOfCanvas(), which throws instead for a
		// canvas outside this group.
		if (i == -1){
			throw new IllegalArgumentException("The Canvas wasnt a child of this group");
		} 
		// The last canvas wraps to the first. In a group with one canvas, the result is that same
		// canvas.
		if (i == getCanvasCount() - 1){
			return getCanvas(0); // Wrap
		} else{
			return getCanvas(i+1);
		}

	}
	/**
	 * Gets the canvas before the Canvas "canvas" in this group
	 * Returns the last Canvas if "canvas" is the first canvas in the group (i.e.: Does a Wrap)
	 * Throws an exception if "canvas" isn't a Canvas of this group
	 */
	public VisualCanvas getPreviousCanvas(VisualCanvas canvas){
		int i = getIndexOfCanvas(canvas);
		if (i == -1){
			throw new IllegalArgumentException("The Canvas wasnt a child of this group");
		} 
		// The first canvas wraps to the last.
		if (i == 0){
			return getCanvas(getCanvasCount() - 1); // Wrap
		} else{
			return getCanvas(i-1);
		}

	}
	
	/**
	 * Returns the greatest height of any of the children.
	 */
	public int getHeight()
	{
		int h = 0;

		// Each pass calls getCanvas(x), which walks the tree again, so the cost grows with the
		// square of the canvas count.
		for (int x=0; x < getCanvasCount(); x++)
		{
			h = Math.max(h, getCanvas(x).getHeight());
		}

		return h;
	}

    /**
     * Cached total duration; negative when it must be recomputed.
     */
    transient float cachedDuration = -1.0f;

	/**
	 * Returns the length, in seconds.
	 */
	public float getDuration()
	{
        // The cache is cleared by the child-list listener in this group and in any nested group.
        // Changes to a canvas's own duration are not covered by that listener.
        if (cachedDuration < 0.0f)
        {
    		float sum = 0.0f;
    		for (int x=0; x < getCanvasCount(); x++)
    		{
                VisualCanvas vc = getCanvas(x);
                sum += vc.getDuration();
    		}
            cachedDuration = sum;
        }

        return cachedDuration;
	}

	/**
	 * Returns the smallest number that can be divided evenly into by all of
	 * the child canvases' timescales.
	 */
	public int getPreferredTimeScale()
	{
		// Get all of the distinct timescales.
		Stack scales = new Stack();
		// Duplicates are skipped, so each distinct timescale is used once.
		for (int index = 0; index < getCanvasCount(); index++)
		{
			Integer preferredScale = new Integer(getCanvas(index).getTimeScale());
			if (scales.contains(preferredScale))
				continue;
			else
				scales.add(preferredScale);
		}

		// An empty group reports a timescale of 1.
		if (scales.size() == 0)
			return 1;
		// This computes the least common multiple by stepping the running result in multiples of
		// itself until it divides the next scale. For example, scales 4 and 6 give 6, then 12.
		Integer possible = (Integer)scales.pop();
		int largestPrime = possible.intValue(), scale;
		while (scales.size() > 0)
		{
			possible = (Integer)scales.pop();
			scale = largestPrime;
			// test different multiples.
			while ((largestPrime % possible.intValue()) != 0)
				largestPrime += scale;
		}
		return largestPrime;
	}


	/**
	 * Returns the greatest width of any of the children.
	 */
	public int getWidth()
	{
		int w = 0;

		for (int x=0; x < getCanvasCount(); x++)
		{
			w = Math.max(w, getCanvas(x).getWidth());
		}

		return w;
	}

	public VisualCanvas getFirstCanvas()
	{
		return getCanvas(0);
	}
	public VisualCanvas getLastCanvas()
	{
		int c = getCanvasCount();
		// An empty group returns null here. getCanvases() returns an empty array instead, and
		// getAllCanvases() returns null.
		if (c == 0)
			return null;
		return getCanvas(c-1);
	}

	public VisualCanvas[] getCanvases()
	{
		VisualCanvas[] canvases = new VisualCanvas[getCanvasCount()];
		for (int index = 0; index < canvases.length; index++)
		{
			canvases[index] = getCanvas(index);
		}
		return canvases;
	}

	// ---------------------------------------------------------------
	// Load Helpers
	// ---------------------------------------------------------------
      public static VisualCanvas[] createVisualCanvas(XMLTag document, Hashtable resources, boolean printErrors, ProgressMonitor monitor)
      {
        Vector kiddos = new Vector();
        XMLTag docElement = document.getTag("xml");

        XMLTag theDocument = docElement.getTag("document");
        XMLTag type = theDocument.getTag("type");
        // A chapter document may contain only canvas children. Nested chapters are rejected here,
        // unlike in the XML constructor.
        if (type.getValue().equalsIgnoreCase("chapter"))
        {
        // iterate through the children and read them into canvases.
        for (int index = 0; index < theDocument.getTagCount(); index++)
        {
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();
            XMLTag child = theDocument.getTag(index);
            if (child.getName().toLowerCase().equals("child"))
            {
        	XMLTag tagtype = child.getTag("type");
	        if (tagtype.getValue().equals("canvas"))
	        {
	        	kiddos.add(new VisualCanvas(child, resources, printErrors, monitor));
			}
			else throw new IllegalArgumentException("Unexpected child type in the this chapter: \"" + tagtype.getValue() + "\"");
            }
        }
	}
	else if (type.getValue().equalsIgnoreCase("canvas"))
	{
		kiddos.add(new VisualCanvas(theDocument, resources, printErrors, monitor));
	} else if (VisualMember.supportsXMLType(type.getValue())){
		VisualMember vm = VisualMember.createVisualMember(theDocument, resources, monitor);
		VisualCanvas v = new VisualCanvas(new Color(255,255,255,0), vm.getWidth(), vm.getHeight());
		v.add(vm);
		kiddos.add(v);
	} else
		throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\"");
	// This catches a cancellation during the last load, so partial results are never returned.
	if (monitor != null && monitor.isCancelled())
		throw new UserCancelledException();
        return (VisualCanvas[])kiddos.toArray(new VisualCanvas[kiddos.size()]);
	}
}
