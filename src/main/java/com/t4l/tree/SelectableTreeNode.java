package com.t4l.tree;

import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLSerializable;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A SelectableObject that is a node of a Swing tree. The parent link is not saved; the children
 * are written in the XML as <code>&lt;child&gt;</code> tags. List data listeners hear of changes
 * to the list of children.
 */
public abstract class SelectableTreeNode extends SelectableObject implements MutableTreeNode {
	private MutableTreeNode parent;
	private Vector listDataListeners;

	protected SelectableTreeNode() {
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}

	public void removeFromParent() {
		// This method does not clear the parent link itself; that is left to the parent's
		// remove().
		if (parent != null)
			parent.remove(this);
	}

	/** The topmost ancestor, or this node if it has no parent. */
	public TreeNode getRoot() {
		TreeNode n = this;
		while (n.getParent() != null)
			n = n.getParent();
		return n;
	}

	/** Kept as the transient value "user object". */
	public void setUserObject(Object object) {
		setTransientValue("user object", object);
	}

	/** Whether the node may take the given child. */
	public boolean canAcceptChild(TreeNode newChild) {
		// By default any child is accepted when children are allowed at all.
		return getAllowsChildren();
	}

	/** The number of children, counting any that the node hides from views. */
	public int getRealChildCount() {
		return getChildCount();
	}

	/** The index of the child (compared by identity, hidden children included), or -1. */
	public int getIndex(TreeNode node) {
		if (node == null)
			return -1;
		int count = getRealChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i) == node)
				return i;
		}
		return -1;
	}

	/** The given objects that are children of this node, in the given order. */
	public TreeNode[] isolateChildren(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			// Only direct children are kept, duplicates dropped, in order of first appearance.
			if (obj[i] instanceof TreeNode && ((TreeNode) obj[i]).getParent() == this && !v.contains(obj[i]))
				v.add(obj[i]);
		}
		return (TreeNode[]) v.toArray(new TreeNode[v.size()]);
	}

	/**
	 * Sorts the array in place by index under this node, objects that are not its children going
	 * last in their order, and returns the children in that order.
	 */
	public TreeNode[] sortChildren(Object[] obj) {
		Arrays.sort(obj, new Comparator() {
			public int compare(Object a, Object b) {
				int i = (a instanceof TreeNode) ? getIndex((TreeNode) a) : -1;
				int j = (b instanceof TreeNode) ? getIndex((TreeNode) b) : -1;
				// Non-children rank last; Arrays.sort on objects is stable, so they keep their
				// order among themselves.
				if (i == -1)
					i = Integer.MAX_VALUE;
				if (j == -1)
					j = Integer.MAX_VALUE;
				return i < j ? -1 : (i == j ? 0 : 1);
			}
		});
		return isolateChildren(obj);
	}

	public void addListDataListener(ListDataListener l) {
		// The list is made on first add; adding a listener twice registers it once.
		if (listDataListeners == null)
			listDataListeners = new Vector();
		if (!listDataListeners.contains(l))
			listDataListeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (listDataListeners != null)
			listDataListeners.remove(l);
	}

	/** Tells the list data listeners of a change to the children. */
	protected void fireListDataEvent(int type, int index0, int index1) {
		if (listDataListeners == null || listDataListeners.size() == 0)
			return;
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		// Iterating a copy lets listeners add or remove listeners while being told.
		Object[] l = listDataListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			try {
				ListDataListener listener = (ListDataListener) l[i];
				if (type == ListDataEvent.INTERVAL_ADDED)
					listener.intervalAdded(e);
				else if (type == ListDataEvent.INTERVAL_REMOVED)
					listener.intervalRemoved(e);
				else
					listener.contentsChanged(e);
			} catch (RuntimeException ex) {
				// A listener that throws is logged and the others are still told.
				ex.printStackTrace();
			}
		}
	}

	/** Writes the values, then each child that can be written as a <code>&lt;child&gt;</code> tag. */
	public void outputXML(PrintStream out, String indent, ResourceManager rm) {
		super.outputXML(out, indent, rm);
		int count = getRealChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode child = getChildAt(i);
			// Children that are not XMLSerializable are left out of the output.
			if (child instanceof XMLSerializable) {
				out.println(indent + "<child>");
				((XMLSerializable) child).outputXML(out, indent + "\t", rm);
				out.println(indent + "</child>");
			}
		}
	}
}
