package com.t4l.tree.swing;

import com.t4l.tree.TreePosition;
import com.t4l.util.Nameable;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A JTree whose node names can be edited in place when <code>isEditingNameSupported()</code>; an
 * edited name goes to <code>setName(node, name)</code>.
 */
public class BasicTree extends JTree {
	private static final long serialVersionUID = 1L;

	public BasicTree() {
		super();
		init();
	}

	public BasicTree(Hashtable value) {
		super(value);
		init();
	}

	public BasicTree(Object[] value) {
		super(value);
		init();
	}

	public BasicTree(Vector value) {
		super(value);
		init();
	}

	public BasicTree(TreeModel model) {
		super(model);
		init();
	}

	public BasicTree(TreeNode root) {
		super(root);
		init();
	}

	public BasicTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		init();
	}

	private TreePath editedPath;

	/**
	 * Runs from every constructor, so an overriding isEditingNameSupported() is called before the
	 * subclass's own fields are set.
	 */
	private void init() {
		setEditable(isEditingNameSupported());
		// With no cell editor there is no edit to listen for, and names are never passed to
		// setName().
		if (getCellEditor() == null)
			return;
		getCellEditor().addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				Object value = getCellEditor().getCellEditorValue();
				// A stop with no recorded path or no value renames nothing; a cancelled edit never
				// renames.
				if (editedPath != null && value != null)
					setName(editedPath.getLastPathComponent(), value.toString());
			}

			public void editingCanceled(ChangeEvent e) {
			}
		});
	}

	/** Also remembers the node about to be edited, so the new name can go to it. */
	public boolean isPathEditable(TreePath path) {
		// Recorded even when the answer is false, so editedPath is always the last path asked
		// about; the stop listener renames that node.
		editedPath = path;
		return isEditingNameSupported() && super.isPathEditable(path);
	}

	/** Whether the user may rename nodes in place. */
	public boolean isEditingNameSupported() {
		return false;
	}

	/** Renames the node (a Nameable); subclasses may do it through an undoable action. */
	public void setName(Object node, String name) {
		if (node instanceof Nameable)
			((Nameable) node).setName(name);
	}

	/** The root node of the model, if it is a TreeNode. */
	public TreeNode getRoot() {
		// Null when there is no model or its root is not a TreeNode.
		Object root = getModel() == null ? null : getModel().getRoot();
		return root instanceof TreeNode ? (TreeNode) root : null;
	}

	/** Repaints the rows that show the given nodes. */
	public void repaint(Object[] nodes) {
		TreeNode root = getRoot();
		for (int i = 0; i < nodes.length; i++) {
			// Nodes that are not TreeNodes, or not under the current root, have no row to repaint.
			if (!(nodes[i] instanceof TreeNode) || root == null
					|| !TreePosition.parentContains(root, (TreeNode) nodes[i]))
				continue;
			Rectangle r = getPathBounds(TreePosition.getPath((TreeNode) nodes[i], root));
			// Null when the path has no row on screen; nothing is repainted then.
			if (r != null)
				repaint(r);
		}
	}
}
