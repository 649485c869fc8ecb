package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
* Action for adding objects to a VectorSelectableNode.
*
* @see      DocumentEditor
* @see      Action
* @see      VectorSelectableNode
*/
public class AddAction extends Action
{
	public static final int TYPE_NORMAL		= 0;
	public static final int TYPE_PASTED		= 1;
	public static final int TYPE_CLONED		= 2;
	/**
	 * Distinct from TYPE_CLONED, so getType can tell dragged from cloned.
	 */
	public static final int TYPE_DRAGGED	= 3;
	
	int type;

	public boolean isTransparent()
	{ return super.isTransparent(); }
	
	public boolean abortIfLocked()
	{ return false; }
	
	// Data stored about this action.
	
	VectorSelectableNode parentObject;
	int[] parentPosition;
	
	Object[] child;
	int index;
	
	boolean center = true;
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
		SelectableTreeNode[] child, int index, boolean center, int type)
	throws LockedException
	{
		// Children are cloned for the before and after selection arguments so later edits to the
		// caller's array do not change them.
		super(	docEditor,
			cloneArray(child),
			docEditor.getSelectionModel().getSelection(),
			cloneArray(child));
		
		// Remember the tree position of the parent so it can be
		// looked up again when the action is performed.
		
		this.parentPosition = parent.getTreePosition();
		this.parentObject = parent;
		
		setDocumentRoot((VectorSelectableNode) parent.getRoot());

		this.child = new Object[child.length];
		System.arraycopy(child, 0, this.child, 0, child.length);
	
		this.center = center;
		
		this.index = index;
		
		this.type = type;
	}
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
		SelectableTreeNode[] child, boolean center, int type)
	throws LockedException
	{ this(docEditor, parent, child, parent.getRealChildCount(), center, type); }	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
		SelectableTreeNode child, int index, boolean center, int type)
	throws LockedException
	{ this(docEditor, parent, new SelectableTreeNode[] { child }, index, center, type); }	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
		SelectableTreeNode child, boolean center, int type)
	throws LockedException
	{ this(docEditor, parent, new SelectableTreeNode[] { child }, parent.getRealChildCount(), center, type); }
	
	/** Adds the children directly after the sibling of the given position. */
	public AddAction(DocumentEditor docEditor, TreePosition p,
		SelectableTreeNode[] child, boolean center, int type)
	throws LockedException
	{
		this(docEditor, (VectorSelectableNode) p.parent, child,
			p.parent.getIndex(p.sibling) + 1, center, type);
	}

	public int getType()
	{
		return type;
	}
	
	protected boolean concatenateAfter(Action earlierAction)
	{ return false; }
	
	public void doWork()
	{
		// But first, get the parent...
		
		VectorSelectableNode root = getDocumentRoot();
		
		// Resolves the parent again on every run from the stored position.
		parentObject = (VectorSelectableNode) root.getObjectAtPosition(parentPosition);
		
		File[] t = new File[child.length];
		
		// Children stored as files by an earlier undo are read back into nodes before insertion.
		for(int a = 0; a < child.length; a ++)
			if(child[a] instanceof File)
			{
				t[a] = (File) child[a];
				child[a] = readObject(((File) child[a]));
			}
		
		// So we're treating a group of objects as "one" object for the moment.

		DefaultTreeModel model = getTreeModel();
		
		TreePosition p = TreePosition.forChildIndex(parentObject, index);

		// Inserted in reverse at the same position so the children end up in their original order.
		for(int a = child.length - 1; a >= 0; a --)
		{
			p.insertNode((MutableTreeNode) child[a], model, false);

			if(parentObject instanceof VisualCanvas)
				if(center)
					((VisualCanvas) parentObject).center(
						(VisualMember) child[a]);
		}
		
		// The flag is reset right away, so on redo the selection is set to the new children again.
		if(!selectionAfterActionDefined)
		{
			setSelectionAfterAction(child);
			selectionAfterActionDefined = false;
		}
		
		for( ; root.getParent() != null; root = (VectorSelectableNode) root.getParent());

		// Only record the added objects if the parent belongs to the document.
		
		if(root == null || (parentObject.getID() == -1 && root != parentObject))
			return;
		
		// Drop the reference to the parent node; parentPosition is kept.
		
		parentObject = null;

		boolean idsWereDefined = true;
		// The first run records the new IDs; later runs request the same IDs so ID-based lookups
		// in recommit and undo keep working.
		if(addedObjectIDs == null)
		{
			idsWereDefined = false;
			addedObjectIDs = new long[child.length];
		}

		for(int a = 0; a < child.length; a ++)
		{
			if(!idsWereDefined)
				addedObjectIDs[a] = ((VectorSelectableNode) child[a]).getID();
			else
				((VectorSelectableNode) child[a]).requestID(addedObjectIDs[a]);
			
			// Each child goes back to file form, reusing the file it came from when there was one.
			if(t[a] != null)
				child[a] = t[a];
			else
				child[a] = writeObject(child[a]);
		}
	}

	public DefaultTreeModel getTreeModel()
	{
		JFrame frame = docEditor.getRootFrame();
		if(frame instanceof ApplicationFrame)
			return ((ApplicationFrame) frame).getTreeModel();			
		
		return null;
	}
	
	boolean selectionAfterActionDefined = false;
	public void setSelectionAfterAction(Object[] selection)
	{
		selectionAfterActionDefined = true;
		super.setSelectionAfterAction(selection);
	}

	public void recommit()
	{
		// State 1 is taken here as the finished state.
		if(getState() != 1)
			throw new RuntimeException("This method can only be called on an action in the finished state.");
		
		VectorSelectableNode root = getDocumentRoot();
		
		for(int a = 0; a < child.length; a ++)
			child[a] = writeObject(root.getObjectID(addedObjectIDs[a]));
	}

	long[] addedObjectIDs = null;
	public void undoWork()
	{
		VectorSelectableNode root = getDocumentRoot();
		while(root.getParent() != null)
			root = (VectorSelectableNode) root.getParent();
		
		DefaultTreeModel treeModel = getTreeModel();
		
		parentObject = (VectorSelectableNode) root.getObjectAtPosition(parentPosition);

		// Each child is saved as a file before removal so a later redo can recreate it.
		for(int a = (child.length - 1); a >= 0; a --)
		{
			// Store each child as a file, either written from the node
			// or kept from an earlier write.
			
			File file = null;
			
			if(child[a] instanceof VectorSelectableNode)
				file = writeObject(child[a]);
			else if(child[a] instanceof File)
				file = (File) child[a];			
			
			VectorSelectableNode obj = null;
			if(!(child[a] instanceof VectorSelectableNode))
				obj = root.getObjectID(addedObjectIDs[a]);
			
			if(file != null)
				child[a] = file;
			else
				child[a] = writeObject(obj);
		}
		
		// Removes the nodes the add made, found by their IDs (an undone removal puts back copies
		// of them), through the tree model when available so views are notified.
		Object[] obj = addedObjectIDs == null ? getSelectionAfterAction()
			: new Object[addedObjectIDs.length];
		for(int a = 0; addedObjectIDs != null && a < obj.length; a ++)
			obj[a] = root.getObjectID(addedObjectIDs[a]);
		for(int a = 0; a < obj.length; a ++)
			if(obj[a] instanceof VectorSelectableNode)
			{
				if(treeModel != null)
					treeModel.removeNodeFromParent((VectorSelectableNode) obj[a]);
				else
					((VectorSelectableNode) obj[a]).removeFromParent();
			}
	}
}
