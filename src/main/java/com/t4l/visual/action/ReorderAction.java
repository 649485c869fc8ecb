/*
 * Undoable move of tree nodes to a new position. The constructor takes a snapshot of the tree
 * state under a shared ancestor and keeps that ancestor's ID. The first doWork inserts the nodes,
 * restores the earlier snapshot to the changed tree and records the result as the after-state.
 * Redo and undo then only restore one snapshot or the other.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ReorderAction extends Action {
	Object treeStateBefore, treeStateAfter;
	long commonParentID;
	JTree tree;
	/**
	 * These transient fields are needed only by the first doWork, which sets them to null once the
	 * nodes are inserted.
	 */
	transient TreePosition position;
	transient TreeNode[] nodes;
	public ReorderAction(DocumentEditor de, TreeNode[] n, TreePosition p,
			JTree tree) throws LockedException {
		super(de, n);
		// Takes the parent of the node returned by findCommonParent and remembers it by ID, so
		// later runs look it up again from the document root.
		VectorSelectableNode first = (VectorSelectableNode) TreePosition
				.findCommonParent(n).getParent();
		treeStateBefore = first.createTreeState(tree);
		commonParentID = first.getID();
		position = p;
		nodes = n;
		this.tree = tree;
	}
	protected void doWork() throws Exception {
		VectorSelectableNode first = getDocumentRoot()
				.getObjectID(commonParentID);
		if(treeStateAfter == null) {
			// The nodes are inserted from last to first, each through the model of the tree passed
			// to the constructor.
			for(int i = nodes.length - 1; i >= 0; i--) {
				position.insertNode((MutableTreeNode) nodes[i],
						(DefaultTreeModel) tree.getModel(), true);
			}
			nodes = null;
			position = null;
			first.restoreTreeState(treeStateBefore, tree, false, true, true);
			treeStateAfter = first.createTreeState(tree);
		} else
			first.restoreTreeState(treeStateAfter, tree);
	}
	protected void undoWork() throws Exception {
		VectorSelectableNode first = getDocumentRoot()
				.getObjectID(commonParentID);
		first.restoreTreeState(treeStateBefore, tree);
	}
	protected boolean concatenateAfter(Action a) {
		return false;
	}
}
