/*
 * Moves or inserts a node into a tree at a target position, set up by the constructor and carried
 * out by run(), whose outcome callers read from finalPosition afterwards. The constructor rejects
 * inserting a node into itself and a position without a parent. run() returns early when the child
 * already sits at the target, refuses to put a node inside its own subtree, and climbs the
 * ancestors when the parent won't accept the child and adjustToFit is set. Otherwise it detaches
 * the child and inserts it right after the sibling, or first when there is no sibling.
 */
package com.t4l.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
A class which can insert nodes into a {@link javax.swing.tree.TreeModel} at a
given {@link TreePosition}.

*/
class NodeInserter implements Runnable
{
	DefaultTreeModel model;
	MutableTreeNode child;
	TreePosition position;
	boolean adjustToFit;
	/**
	 * Set only by run(): the position where the child ended up, or null when no place accepted it.
	 */
	TreePosition finalPosition = null;

	public NodeInserter(DefaultTreeModel model, MutableTreeNode child, TreePosition position, boolean adjustToFit)
	{
		this.model = model;
		this.child = child;
		this.position = position;
		this.adjustToFit = adjustToFit;

		// A null child is only reported here; run() then returns at once and finalPosition stays
		// null.
		if (child == null)
		{
			System.err.println("TreePosition: Attempt to insert null child...");
			Thread.dumpStack();
		}

		if (child == position.parent)
		{
			System.err.println(new StringBuffer("TreePosition: Child/Parent: ").append(child).toString());
			TreePosition.println(child);
			throw new RuntimeException("Attempt to insert a node into itself.");
		}

		if (position.parent == null)
		{
			throw new RuntimeException("The parent of a TreePosition should not be null.  It may be the root of a TreeModel, or any of its children.");
		}
	}

	public void run()
	{
		if (child == null)
		{
			return;
		}

		// A node placed after itself is already where it belongs, so nothing moves.
		if (position.sibling == child)
		{
			finalPosition = position;
			return;
		}

		int childIndex = position.parent.getIndex(child);

		// If the child is already in the new position we're given, then don't do anything.
		if (childIndex >= 0)
		{
			// Already first with no sibling, or already right after the sibling: for example a
			// sibling at index 2 and the child at 3.
			if ((childIndex == 0) && (position.sibling == null))
			{
				finalPosition = position;
				return;
			}

			if ((position.sibling != null) && (childIndex == position.parent.getIndex(position.sibling) + 1))
			{
				finalPosition = position;
				return;
			}
		}

		if (TreePosition.parentContains(child, position.parent))
		{
			throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");
		}

		// Check if the parent can accept 'child'; otherwise try its ancestors.
		if (!TreePosition.canAcceptChild(position.parent, child, true))
		{
			if (adjustToFit)
			{
				// Each ancestor is tried through a position built by forSibling(tempParent),
				// inserting with adjustToFit off so that attempt does not climb again. A failure
				// is logged and the climb goes on until the parent is not a MutableTreeNode.
				MutableTreeNode tempParent = position.parent;

				while (tempParent != null)
				{
					try
					{
						if (TreePosition.canAcceptChild(tempParent, child, true))
						{
							// We found a match.
							TreePosition newPosition = TreePosition.forSibling(tempParent);
							newPosition = newPosition.insertNode(child, model, false);

							if (newPosition != null)
							{
								finalPosition = newPosition;
								return;
							}
						}
					}
					catch (Exception e)
					{
						System.err.println(new StringBuffer("TreePosition: Attempt to insert \"").append(child).append("\" into \"").append(tempParent).append("\" failed.").toString());
					}

					if (tempParent.getParent() instanceof MutableTreeNode)
					{
						tempParent = (MutableTreeNode) tempParent.getParent();
					}
					else
					{
						tempParent = null;
					}
				}

				System.err.println("We're still in the insertNode() method, but no match was found.");
				finalPosition = null;
				return;
			}
			else
			{
				System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
				finalPosition = null;
				return;
			}
		}

		int index = 0;

		try
		{
			// Detach the child from its current parent first.
			if (child.getParent() != null)
			{
				// Detach only when the old parent really lists the child, checked through the
				// model or through the node itself.
				if (((model != null) && (model.getIndexOfChild(child.getParent(), child) != -1)) || (child.getParent().getIndex(child) != -1))
				{
					TreePosition.removeNodeFromParent(model, child);
				}
			}

			// The sibling's index is read after the detach, so a child moved within the same
			// parent is still placed right after the sibling. For example, with the child at 1 and
			// the sibling at 3, the sibling drops to 2 and the child goes in at 3.
			if (position.sibling != null)
			{
				// Insert right after the sibling.
				index = position.sibling.getParent().getIndex(position.sibling) + 1;
			}

			if (model != null)
			{
				model.insertNodeInto(child, position.parent, index);

				if (position.parent instanceof VectorSelectableNode)
				{
					((VectorSelectableNode) position.parent).getRealChildCount();
				}

				int childCount = position.parent.getChildCount();

				// A root that just got its only child has its whole structure refreshed.
				if ((position.parent.getParent() == null) && (position.sibling == null) && (childCount == 1))
				{
					// The root now has its first child, so refresh its whole structure.
					model.nodeStructureChanged(position.parent);
				}
			}
			else
			{
				// Without a model the node is inserted directly, so no tree model listeners are
				// notified.
				position.parent.insert(child, index);
			}

			finalPosition = position;
			return;
		}
		catch (RuntimeException e)
		{
			boolean describeError = false;
			describeError = true;

			if (describeError)
			{
				if (child != null && position.sibling != null && position.parent != null)
				{
					System.err.println(new StringBuffer("An error occurred while trying to insert ").append(child).append(" (").append(child.getClass().getName()).append(") into ").append(position.parent).append(" (").append(position.parent.getClass().getName()).append(") at index ").append(index).append(".  TreePosition = ").append(this).append(" sibling.getParent()=").append(position.sibling.getParent()).toString());
				}

				System.err.println("new trace:\n");
				TreePosition.println(position.parent);
			}

			// The error is rethrown after logging, leaving finalPosition unset.
			throw e;
		}
	}
}
