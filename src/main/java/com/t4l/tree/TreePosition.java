package com.t4l.tree;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A place in a tree where a node can be inserted: under <code>parent</code>, directly after
 * <code>sibling</code>, or first when <code>sibling</code> is null.
 */
public class TreePosition {
	public final MutableTreeNode parent;
	public final TreeNode sibling;

	public TreePosition(MutableTreeNode parent, TreeNode sibling) {
		this.parent = parent;
		this.sibling = sibling;
	}

	/** The position that puts a new child at the given index of the parent. */
	public static TreePosition forChildIndex(MutableTreeNode parent, int index) {
		// Index 0 or below puts the child first.
		if (index <= 0)
			return new TreePosition(parent, null);
		// The new child goes after the child before the index, so index 3 means after child 2.
		TreeNode sibling = parent.getChildAt(index - 1);
		if (sibling == null)
			throw new ArrayIndexOutOfBoundsException("There is no child before the index " + index + " in " + parent + ".");
		return new TreePosition(parent, sibling);
	}

	/** The position directly after the given node, under its parent. */
	public static TreePosition forSibling(TreeNode sibling) {
		TreeNode p = sibling.getParent();
		if (!(p instanceof MutableTreeNode))
			throw new IllegalArgumentException("The node " + sibling + " has no mutable parent.");
		return new TreePosition((MutableTreeNode) p, sibling);
	}

	/**
	 * Moves the child to this position (taking it from its current parent first), through the
	 * model if there is one so that views are told.
	 *
	 * @param adjustToFit if the parent does not accept the child, the child is put after the
	 *            nearest ancestor whose parent accepts it.
	 * @return where the child went, or null if it could not be placed.
	 */
	public TreePosition insertNode(MutableTreeNode child, DefaultTreeModel model, boolean adjustToFit) {
		NodeInserter inserter = new NodeInserter(model, child, this, adjustToFit);
		inserter.run();
		return inserter.finalPosition;
	}

	/** Removes the node from its parent, through the model if there is one. */
	public static void removeNodeFromParent(DefaultTreeModel model, MutableTreeNode node) {
		// Detached nodes return early, since DefaultTreeModel.removeNodeFromParent() throws for a
		// node without a parent.
		if (node.getParent() == null)
			return;
		if (model != null)
			model.removeNodeFromParent(node);
		else
			node.removeFromParent();
	}

	/**
	 * Whether the parent takes the child: a SelectableTreeNode decides through its
	 * <code>canAcceptChild()</code>, any other node by whether it allows children.
	 */
	public static boolean canAcceptChild(MutableTreeNode parent, MutableTreeNode child, boolean printRefusal) {
		boolean accepts;
		if (parent instanceof SelectableTreeNode)
			accepts = ((SelectableTreeNode) parent).canAcceptChild(child);
		else
			accepts = parent.getAllowsChildren();
		if (!accepts && printRefusal)
			System.err.println("TreePosition: " + parent + " (" + parent.getClass().getName() + ") does not accept " + child + " (" + (child == null ? "null" : child.getClass().getName()) + ")");
		return accepts;
	}

	/** Whether <code>node</code> is <code>ancestor</code> or lies under it. */
	public static boolean parentContains(TreeNode ancestor, TreeNode node) {
		// The walk starts at the node itself, so a node contains itself.
		for (TreeNode n = node; n != null; n = n.getParent()) {
			if (n == ancestor)
				return true;
		}
		return false;
	}

	/** The path from the root down to the node; the root must be an ancestor of the node. */
	public static TreePath getPath(TreeNode node, TreeNode root) {
		Vector v = new Vector();
		TreeNode n = node;
		while (n != null) {
			// Inserted at the front so the path runs from the root down.
			v.add(0, n);
			if (n == root)
				break;
			n = n.getParent();
		}
		// Running off the top without meeting root means root is not an ancestor.
		if (n == null)
			throw new IllegalArgumentException("The node " + node + " is not under the root " + root + ".");
		return new TreePath(v.toArray());
	}

	/**
	 * Finds the deepest node that holds all the given nodes below it, and returns the node of the
	 * first given node's branch that sits directly under it. For siblings this is the first
	 * node, so <code>getParent()</code> of the result is their parent.
	 */
	public static TreeNode findCommonParent(TreeNode[] nodes) {
		if (nodes == null || nodes.length == 0)
			throw new IllegalArgumentException("No nodes were given.");
		// Climbs from the first node's parent until it holds each other node's parent. For A/B/c
		// and A/D/e it climbs from B to A and returns B.
		TreeNode common = nodes[0].getParent();
		for (int i = 1; i < nodes.length && common != null; i++) {
			while (common != null && !parentContains(common, nodes[i].getParent()))
				common = common.getParent();
		}
		// A root among the nodes has no parent, so it ends up here.
		if (common == null)
			throw new IllegalArgumentException("The nodes do not share a parent.");
		TreeNode n = nodes[0];
		while (n.getParent() != common)
			n = n.getParent();
		return n;
	}

	/** Prints the tree that the node belongs to, from its root, marking the node. */
	public static void println(TreeNode node) {
		TreeNode root = node;
		// println(null) reaches the helper and prints "null".
		while (root != null && root.getParent() != null)
			root = root.getParent();
		println(root, node, "");
	}

	private static void println(TreeNode n, TreeNode mark, String offset) {
		if (n == null) {
			System.err.println(offset + "null");
			return;
		}
		System.err.println(offset + (n == mark ? "* " : "") + n + " (" + n.getClass().getName() + ")");
		// Each child is indented one more tab than its parent.
		for (int i = 0; i < n.getChildCount(); i++)
			println(n.getChildAt(i), mark, offset + "\t");
	}

	public String toString() {
		return "TreePosition[ parent=" + parent + ", sibling=" + sibling + " ]";
	}
}
