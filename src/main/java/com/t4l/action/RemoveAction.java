/*
 * Records where each removed node sat and saves a copy of it to a file, so that undo can rebuild
 * it and put it back. The constructor keeps only objects that may be removed and stores each one's
 * parent ID and child ID in a ChildData. doWork removes the nodes in reverse order and records
 * each index. undoWork reads each saved node back, inserts it at its recorded index, and
 * re-records its IDs for the next redo.
 */
package com.t4l.action;

import com.t4l.action.resources.Messages;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

public class RemoveAction extends Action {

	ChildData[] data;

	boolean cutAction;

	/**
	 * Refers to nodes by ID, not by reference, because undo puts back freshly read copies and the
	 * earlier objects are gone.
	 */
	class ChildData {
		long parentID;

		long childID;

		File childFile = null;

		int index;

		public ChildData(SelectableTreeNode child) {
			parentID = ((VectorSelectableNode) child.getParent())
					.getID();
			childID = ((VectorSelectableNode) child).getID();
		}

		public void remove() {
			VectorSelectableNode child = (getDocumentRoot())
					.getObjectID(childID);
			if (child == null)
				throw new NullPointerException(
						"The root contained no object with the ID " + childID);

			VectorSelectableNode parent = (getDocumentRoot())
					.getObjectID(parentID);
			// If the parent can no longer be found, the document root is used instead, both here
			// and in reinsert.
			if (parent == null)
				parent = getDocumentRoot();
			int childIndex = parent.getIndex(child);
			// An index is kept only when the child is found under the parent; otherwise the value
			// from an earlier run stays.
			if (childIndex != -1)
				index = childIndex;

			TreePosition.removeNodeFromParent(getTreeModel(),child);
			// The node is written to a file only on the first removal; a later redo with the same
			// ChildData reuses that file.
			if (childFile == null)
				childFile = writeObject(child);
		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = (VectorSelectableNode) (getDocumentRoot())
					.getObjectID(parentID);
			if (parent == null)
				parent = getDocumentRoot();
			// A parent VisualComponent is unlocked while the child is inserted, then set back to
			// whatever lock state it had before.
			boolean lockedSet = false;
			boolean origLocked = false;
			if (parent instanceof VisualComponent) {
				lockedSet = true;
				origLocked = ((VisualComponent) parent).isLocked();
				((VisualComponent) parent).setLocked(false);
			}
			
			VectorSelectableNode child = (VectorSelectableNode) readObject(childFile);
			TreePosition position = TreePosition.forChildIndex(parent,index);
			
			position.insertNode(child,getTreeModel(),false);
			if (lockedSet)
				((VisualComponent) parent).setLocked(origLocked);
			// The child asks for its old ID, then whatever ID it actually holds is stored, so
			// later lookups find this copy.
			child.requestID(childID);
			childID = child.getID();
			return child;
		}
	}

	public RemoveAction(DocumentEditor docEditor, Object[] children)
			throws LockedException {
		this(docEditor, children, false);
	}

	public RemoveAction(DocumentEditor docEditor, SelectableTreeNode[] children)
			throws LockedException {
		this(docEditor, children, false);
	}

	/**
	 * Returns null whenever the editor's root frame is not an ApplicationFrame.
	 */
	public DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame)
			return ((ApplicationFrame) frame).getTreeModel();
		else
			return null;

	}

	/**
	 * Counts first and then fills an array of that exact size. The VisualComponent test comes
	 * first, so such an object is kept only when unlocked. For example, [locked component,
	 * AudioEntry, unlocked component, String] counts 2 and returns [AudioEntry, unlocked
	 * component].
	 */
	public static Object[] isolateUnlockedObjects(Object[] obj) {
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (!((VisualComponent) obj[i]).isLocked())
					ctr++;
			} else if (obj[i] instanceof AudioEntry ||
					obj[i] instanceof VisualCanvasGroup) {
				ctr++;
			}
		}
		Object[] result = new Object[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (!((VisualComponent) obj[i]).isLocked())
					result[ctr++] = obj[i];
			} else if (obj[i] instanceof AudioEntry ||
					obj[i] instanceof VisualCanvasGroup) {
				result[ctr++] = obj[i];
			}
		}
		return result;
	}

	public RemoveAction(DocumentEditor docEditor,
			Object[] children,
			boolean cutAction) throws LockedException {
		super(
				docEditor, isolateUnlockedObjects(children),
				isolateUnlockedObjects(children), null);
		// Throw out all locked objects
		children = getChangedObjects();
		data = new ChildData[children.length];
		this.cutAction = cutAction;
		
		for (int i = 0; i < children.length; i++)
			data[i] = new ChildData((SelectableTreeNode) children[i]);

		// The empty check runs after filtering, so a selection made up only of locked objects is
		// rejected too.
		if (children.length == 0)
			throw new IllegalArgumentException(
					Messages
							.getString("RemoveAction.NoObjectsError")); //$NON-NLS-1$
	}

	protected boolean concatenateAfter(
			Action earlierAction) {
		// A removal is never merged with an earlier action.
		return false;
	}

	public void doWork() {
		
		// Working backwards lets undo's forward reinsertion restore sibling order. With siblings
		// at indices 1 and 3 listed in that order, 3 is removed first (index 3), then 1 (index 1).
		// Undo then inserts at 1 and at 3, which puts both back where they were.
		for (int i = data.length - 1; i >= 0; i--)
			data[i].remove(); // Gets position in tree, removes objects.
		boolean selcheck = true;
		Object[] obj = getSelectionAfterAction();
		for(int i=0;i < obj.length;i++) {
			if(obj[i] == null)
				selcheck = false;
		}
		// The after-selection is cleared if any entry in it is null.
		if(!selcheck) setSelectionAfterAction(new Object[0]);
	}

	public void undoWork() {
		Object[] nodes = new Object[data.length];
		for (int i = 0; i < data.length; i++) {
			SelectableTreeNode node = data[i].reinsert();
			// A new ChildData starts with no saved file, so the next redo saves the reinserted
			// node again under its current IDs.
			data[i] = new ChildData(node);
			nodes[i] = node;
		}
		setSelectionBeforeAction(nodes);
	}
}
