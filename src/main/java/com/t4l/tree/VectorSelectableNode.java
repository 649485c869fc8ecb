/*
 * Keeps a tree node's children in a WatchableVector and gives each node a numeric ID, with a
 * transient mark naming the root of the document the ID was checked against. Children are inserted
 * and removed here. Reordering runs on the vector directly, or, when a DefaultTreeModel is given,
 * as single remove-and-insert steps through TreePosition so the tree gets events. A listener built
 * in constructChildren answers the vector's events by resetting parents, clearing marks on added
 * subtrees, renumbering clashing IDs through proofID and passing the event on. The static
 * reservedThreads list mutes those listeners for the current thread during batch moves and
 * tree-state restores, and the outermost call then sends one contentsChanged event.
 */
package com.t4l.tree;

import com.t4l.util.WatchableVector;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Subclasses decide through getAllowsChildren whether children may be added; the ID, move and
 * printing code casts every child to VectorSelectableNode.
 */
public abstract class VectorSelectableNode extends SelectableTreeNode {
	/**
	 * Key of the value holding this node's ID as a Long; proofID renumbers it when two nodes of a
	 * document share it.
	 */
	public static final String ID_KEY = "id";
	/**
	 * Key of a transient value set by loadKeys to the ID just loaded, kept apart from ID_KEY,
	 * which proofID may later change.
	 */
	private static final String ORIGINAL_ID_KEY = "original id";

	/**
	 * Created lazily by constructChildren, which also attaches the listener; while it is null the
	 * getters answer as for zero children.
	 */
	public WatchableVector children;
	/**
	 * When true, getChildCount reports 0 and isLeaf true, though the children stay in the vector
	 * and getRealChildCount, children() and getChildAt still reach them.
	 */
	private boolean hideChildren = false;
	public static final String HIDING_CHILDREN_PROPERTY = "hiding children property";


	/**
	 * A new node is its own document root and starts with ID 1; once it joins a tree and proofID
	 * runs, it is renumbered if a marked node already holds 1.
	 */
	protected VectorSelectableNode() {
		this.setTransientValue(DOCUMENT_ROOT_KEY, this);
		this.setValue(ID_KEY, new Long(1));
	}


	/**
	 * Returns false and fires nothing when the flag already has the requested value; otherwise
	 * fires HIDING_CHILDREN_PROPERTY with the old and new values as Booleans.
	 */
	public boolean setHidingChildren(boolean hidingChildren) {
		if (hideChildren == hidingChildren)
			return false;

		hideChildren = hidingChildren;

		if (hidingChildren)
			firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.TRUE, Boolean.FALSE);

		return true;
	}


	public boolean isHidingChildren() {
		return hideChildren;
	}


	/**
	 * Follows the child indexes from the root, one level per entry. A failing step is logged and
	 * skipped, leaving t where it was. Because getChildAt here returns null for an out-of-range
	 * index, the next step then fails on null and is logged too. Example: [0, 9] on a root whose
	 * first child has 3 children returns null.
	 */
	public TreeNode getObjectAtPosition(int[] position) {
		TreeNode t = getRoot();
		String history = "";

		for (int i = 0; i < position.length; i++) {
			try {
				t = t.getChildAt(position[i]);
				// history records the steps taken so far and is printed only if a later step
				// fails.
				history = new StringBuffer(String.valueOf(history)).append(" child ").append(position[i]).append("->").toString();
			} catch (RuntimeException e) {
				String sPosition = "";
				for (int j = 0; j < position.length; j++)
					sPosition = new StringBuffer(String.valueOf(sPosition)).append("[ ").append(position[j]).append(" ]").toString();

				System.err.println(new StringBuffer("position: ").append(sPosition).toString());
				System.err.println(new StringBuffer("history: ").append(history).toString());

				if (t == null)
					System.err.println("t = null");

				else
					System.err.println(new StringBuffer("t.getClass().getName() = ").append(t.getClass().getName()).toString());

				System.err.println(new StringBuffer("root.getClass().getName() = ").append(getRoot().getClass().getName()).toString());
			}
		}

		return t;
	}


	/**
	 * Complaining means throwing when a node is not found among its parent's children.
	 */
	public int[] getTreePosition() {
		return getTreePosition(true);
	}


	/**
	 * Orders the {position, node} pairs built by sort by comparing their int[] positions entry by
	 * entry. When one position is a prefix of the other, the longer one comes first: [0, 2] sorts
	 * before [0], and [0, 2] before [1].
	 */
	private static Comparator comparator = new Comparator() {
		public int compare(Object a, Object b)
		{
			int[] i = (int[]) ((Object[]) a)[0];
			int[] j = (int[]) ((Object[]) b)[0];

			int l = i.length;
			if (j.length < l)
				l = j.length;

			for (int count = 0; count < l; count++) {
				if (i[count] < j[count])
					return -1;

				else if (i[count] > j[count])
					return 1;
			}

			// now, they are the same up to the shorter length of
			// the two... now see which is longer
			if (j.length < i.length)
				return -1;

			else if (j.length > i.length)
				return 1;

			// must really be the same!
			return 0;
		}
	};


	/**
	 * Returns the nodes ordered by tree position, followed by the other objects in their given
	 * order. Nodes from different roots are grouped by root, with non-nodes in one more group.
	 * Each group is sorted by a recursive call, and the groups are joined in Hashtable enumeration
	 * order, which is not defined. With no VectorSelectableNode at all, or no root found, the
	 * input array itself is returned.
	 */
	public static Object[] sort(Object[] children) {
		TreeNode root = null;
		boolean differentRoots = false;
		int nodes = 0;
		int nonNodes = 0;

		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof VectorSelectableNode) {
				nodes++;
				TreeNode myRoot = ((VectorSelectableNode) children[i]).getRoot();

				// Only the first root seen is kept; a later node with another non-null root sets
				// differentRoots.
				if (root == null)
					root = myRoot;

				else if (root != myRoot && myRoot != null)
					differentRoots = true;
			}

			else
				nonNodes++;
		}

		if (nodes == 0)
			return children;

		if (root == null)
			return children;

		if (!differentRoots) {
			Object[] map = new Object[nodes];
			int[][] positions = new int[nodes][];

			Object[] toReturn = new Object[nonNodes];
			nodes = 0;
			nonNodes = 0;
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof VectorSelectableNode) {
					// getTreePosition() throws if a node is missing from its parent's children.
					positions[nodes] = ((VectorSelectableNode) children[i]).getTreePosition();
					map[nodes] = new Object[] { positions[nodes], children[i] };
					nodes++;
				}
				else
					toReturn[nonNodes++] = children[i];
			}

			Arrays.sort(map, comparator);

			Object[] finish = new Object[map.length + toReturn.length];
			for (int i = 0; i < map.length; i++)
				finish[i] = ((Object[]) map[i])[1];

			System.arraycopy(toReturn, 0, finish, map.length, toReturn.length);

			return finish;
		}
		else {
			Object nullKey = new String("null key");
			Hashtable collate = new Hashtable();

			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof VectorSelectableNode) {
					VectorSelectableNode n = (VectorSelectableNode) children[i];
					root = n.getRoot();

					Vector v = (Vector) collate.get(root);
					if (v == null) {
						v = new Vector();
						collate.put(root, v);
					}
					v.add(children[i]);
				}

				else {
					Vector v = (Vector) collate.get(nullKey);
					if (v == null) {
						v = new Vector();
						collate.put(nullKey, v);
					}
					v.add(children[i]);
				}
			}

			// The first pass replaces each group's Vector with its sorted array and sums the
			// sizes. The second pass copies the arrays out. Replacing values adds no keys, so both
			// walks meet the same groups.
			Enumeration e = collate.keys();
			int size = 0;
			while (e.hasMoreElements()) {
				Object c = e.nextElement();
				Vector v = (Vector) collate.get(c);
				// Each group has a single root or no nodes, so the recursive call takes one of the
				// non-recursive branches.
				Object[] a = sort(v.toArray());
				size += a.length;
				collate.put(c, a);
			}

			Object[] toReturn = new Object[size];
			e = collate.keys();
			size = 0;
			while (e.hasMoreElements()) {
				Object c = e.nextElement();
				Object[] a = (Object[]) collate.get(c);
				System.arraycopy(a, 0, toReturn, size, a.length);
				size += a.length;
			}

			return toReturn;
		}
	}


	/**
	 * Counts the depth first to size the array, then walks up again filling it from the end, so
	 * the root's child index comes first. Example: a node that is child 2 of the root's child 0
	 * gives [0, 2], and the root itself gives an empty array. With complain false, an index of -1
	 * is stored as is.
	 */
	public int[] getTreePosition(boolean complain) {
		int getShortestLength = 0;
		TreeNode n = this;

		while (n.getParent() != null) {
			getShortestLength++;
			n = n.getParent();
		}

		int[] toReturn = new int[getShortestLength];

		n = this;
		int count = 0;

		while (n.getParent() != null) {
			TreeNode p = n.getParent();
			int index = p.getIndex(n);

			if (index == -1 && complain)
				throw new RuntimeException("A node lost track of its parent.");

			toReturn[toReturn.length - 1 - count] = index;
			n = p;
			count++;
		}

		return toReturn;
	}


	/**
	 * Looks the ID up without stray correction, so only a node already marked with this document's
	 * root counts as a holder. The ID is taken when no such node holds it or this node already
	 * does. False means another node keeps it and nothing changes.
	 */
	public boolean requestID(long id) {
		VectorSelectableNode root = (VectorSelectableNode) getRoot();
		Object o = root.getObjectID(id, false);

		if (o == this)
			return true;

		if (o == null) {
			this.setValue(ID_KEY, new Long(id));
			this.setTransientValue(DOCUMENT_ROOT_KEY, root);

			return true;
		}
		else
			return false;
	}


	public abstract boolean getAllowsChildren();


	/**
	 * Subclasses can refuse particular children here; insert tells that refusal apart from
	 * getAllowsChildren being false.
	 */
	public boolean canAcceptChild(TreeNode newChild) {
		return getAllowsChildren();
	}


	public void loadKeys(XMLTag tag, Hashtable resources) {
		// loading keys must not change the parent of this node
		MutableTreeNode parent = (MutableTreeNode) getParent();
		super.loadKeys(tag, resources);
		// Records the ID as loaded, before any renumbering by proofID.
		setTransientValue(ORIGINAL_ID_KEY, getValue(ID_KEY));
		setParent(parent);
	}


	/**
	 * A null child, a refused child or an index past the end throws before the child or the vector
	 * is touched. Other failures from insertElementAt are logged with the current child count and
	 * rethrown.
	 */
	public void insert(MutableTreeNode child, int index) {
		if (child == null)
			throw new NullPointerException("Cannot add a null child.");

		if (!canAcceptChild(child)) {
			if (getAllowsChildren() == false)
				throw new RuntimeException("This object does not allow children.");

			else {
				System.err.println(new StringBuffer("Illegal attempt to add the the following object (a ").append(child.getClass().getName()).append("):\n\t").append(child).toString());
				throw new IllegalArgumentException("Illegal attempt to add a child to this node that is not supported.");
			}
		}

		if (children == null)
			constructChildren();

		// An index equal to the size appends.
		if (index > children.size())
			throw new ArrayIndexOutOfBoundsException(new StringBuffer("The array only had ").append(children.size()).append(" elements, and a request was made to insert an item at the index of ").append(index).append(".").toString());

		try {
			child.setParent(this);
			children.insertElementAt(child, index);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println(new StringBuffer("The following error occurred when I tried to insert a ").append(child.getClass().getName()).append(" into a ").append(getClass().getName()).append(" at index ").append(index).append(" when I already had ").append(getRealChildCount()).append(" children.").toString());
			throw e;
		}
	}


	public void remove(int index) {
		remove((MutableTreeNode) getChildAt(index), index);
	}


	/**
	 * The vector entry goes first; if removing it fails, the exception is logged and rethrown and
	 * the child's parent is not cleared.
	 */
	private void remove(MutableTreeNode child, int index) {
		try {
			children.remove(index);
		} catch (RuntimeException e) {
			System.err.println(new StringBuffer("Error while trying to work with index ").append(index).append("...").toString());
			throw e;
		}

		child.setParent(null);
	}


	/**
	 * A child not found among the children is ignored.
	 */
	public void remove(MutableTreeNode child) {
		int index = getIndex(child);

		if (index == -1)
			return;

		remove(child, index);
	}


	/**
	 * Adds only a type check to the superclass comparison.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof VectorSelectableNode))
			return false;

		if (!super.equals(o))
			return false;

		return true;
	}


	/**
	 * Prints the whole tree from the root, not from this node, one line per node with its ID,
	 * class and text. Tabs show depth, and hidden children are still printed.
	 */
	public void println() {
		VectorSelectableNode root = (VectorSelectableNode) getRoot();
		println(root, "");
	}


	private static void println(VectorSelectableNode n, String offset) {
		String extra = "";

		if (n.hideChildren)
			extra = " (hiding children)";

		System.out.println(new StringBuffer(String.valueOf(offset)).append(": ").append(n.getID()).append(" (").append(n.getClass().getName()).append(") ").append(n.toString()).append(extra).toString());

		for (int i = 0; i < n.getRealChildCount(); i++) {
			// Every child is cast to VectorSelectableNode, so a child of another type makes this
			// throw ClassCastException.
			VectorSelectableNode child = (VectorSelectableNode) n.getChildAt(i);
			println(child, new StringBuffer(String.valueOf(offset)).append("\t").toString());
		}
	}


	/**
	 * Lists each element's class, numbered from 1, or null.
	 */
	protected static void println(Vector v) {
		System.out.println("** Vector Elements:");
		for (int i = 0; i < v.size(); i++) {
			if (v.get(i) != null)
				System.out.println(new StringBuffer("\t+ ").append(i + 1).append(": ").append(v.get(i).getClass().getName()).toString());

			else
				System.out.println(new StringBuffer("\t+ ").append(i + 1).append(": null").toString());
		}
	}


	/**
	 * Appends after all children, hidden ones included.
	 */
	public void insert(MutableTreeNode child) {
		insert(child, getRealChildCount());
	}


	/**
	 * For a selection sorted by ascending index, pairs the last entry with the last child slot,
	 * the entry before it with the slot before, and so on. The result is true if any pair differs,
	 * meaning the selection does not already fill the end of the list. Example with five children:
	 * slots 3 and 4 give false, while 2 and 4 give true because 2 is paired with slot 3.
	 */
	public boolean canMoveUp(Object[] children) {
		TreeNode[] children2 = isolateChildren(children);
		children2 = sortChildren(children2);

		boolean valid = false;
		int cotrol = getRealChildCount() - 1;

		for (int i = children2.length - 1; i >= 0; i--) {
			if (getIndex(children2[i]) != cotrol)
				valid = true;

			cotrol--;
		}

		return valid;
	}


	/**
	 * Mirror of canMoveUp: the entries are paired with slots 0, 1, 2 and on, so the result is
	 * false only when the selection already fills the start of the list.
	 */
	public boolean canMoveDown(Object[] children) {
		TreeNode[] children2 = isolateChildren(children);
		children2 = sortChildren(children2);

		boolean valid = false;
		int cotrol = 0;

		for (int i = 0; i < children2.length; i++) {
			if (getIndex(children2[i]) != cotrol)
				valid = true;

			cotrol++;
		}

		return valid;
	}


	/**
	 * Adds straight to the vector, with no canAcceptChild check and no setParent call here; the
	 * listener's checkParents resets parents when it gets an interval event.
	 */
	public void addAll(Collection v) {
		if (children == null)
			constructChildren();

		children.addAll(v);
	}


	/**
	 * With no model, the move is left to the vector. Otherwise, each child is moved one slot
	 * through the model, so the tree gets per-step events. The listener is muted for this
	 * thread until the outermost call sends a single contentsChanged event.
	 */
	public boolean moveUp(Object[] children, DefaultTreeModel model) {
		if (model == null)
			return this.children.moveUp(children);

		Object[] sorted = isolateSortedChildren(children);
		// oldIndex and newIndex come from the first and last sorted entries before anything moves.
		// They bound the single event sent at the end, which reaches one slot past newIndex,
		// capped at the last child.
		int oldIndex = getIndex((TreeNode) sorted[0]);
		int newIndex = getIndex((TreeNode) sorted[sorted.length - 1]);
		if (sorted.length != children.length)
			throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");

		Thread current = Thread.currentThread();
		boolean resetForReserve = false;

		// Only the call that adds the thread removes it and sends the event. Nested calls,
		// including the single-child moveUp below, find the thread already reserved and stay
		// silent.
		if (!reservedThreads.contains(current)) {
			resetForReserve = true;
			reservedThreads.add(current);
		}

		boolean firstMove = false;
		// As in the vector, the children are walked from the last one, and a child stays put when
		// the slot above it holds a selected child that could not move.
		int limit = getRealChildCount() - 1;
		// Example with five children and slots 1 and 3 selected: slot 3 is below limit 4, moves to
		// 4 and sets limit to 3, then slot 1 moves to 2. With slots 3 and 4 selected, 4 fails the
		// limit test, limit drops to 3, and 3 fails as well, so nothing moves.
		for (int i = sorted.length - 1; i >= 0; ) {
			int index = getIndex((TreeNode) sorted[i]);

			if (index < limit && moveUp((TreeNode) sorted[i], model)) {
				firstMove = true;
				limit = index;
			}
			else
				limit = index - 1;

			i--;
		}

		if (resetForReserve) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, oldIndex, Math.min(getRealChildCount() - 1, newIndex + 1)));
		}

		return firstMove;
	}


	/**
	 * Moves each sorted child up one slot at a time until moveUp reports it is last. Working from
	 * the first entry, each child in turn reaches the end of the list, so the moved children end
	 * up last in their sorted order.
	 */
	public boolean toFront(Object[] children, DefaultTreeModel model) {
		if (model == null)
			return this.children.toFront(children);

		Object[] sorted = isolateSortedChildren(children);
		if (sorted.length != children.length)
			throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");

		Thread current = Thread.currentThread();
		boolean surface = false;

		if (!reservedThreads.contains(current)) {
			reservedThreads.add(current);
			surface = true;
		}

		boolean firstMove = false;
		for (int i = 0; i < sorted.length; ) {
			boolean worked = true;

			while (worked) {
				worked = moveUp((TreeNode) sorted[i], model);

				if (worked)
					firstMove = true;
			}

			i++;
		}

		if (surface) {
			reservedThreads.remove(current);

			// The range runs from 0 to the child count, one past the last index, since any slot
			// may have changed.
			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getRealChildCount()));
		}

		return firstMove;
	}


	/**
	 * Moves each given child to the target index through the model, one child at a time. Each
	 * later child goes right after the one before it, so the children keep their order.
	 */
	public boolean toIndex(Object[] children, int index, DefaultTreeModel model) {
		if (model == null)
			return this.children.toIndex(children, index);

		Object[] sorted = isolateSortedChildren(children);
		if (sorted.length != children.length)
			throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");

		Thread current = Thread.currentThread();
		boolean surface = false;

		if (!reservedThreads.contains(current)) {
			reservedThreads.add(current);
			surface = true;
		}

		boolean firstMove = false;
		for (int i = 0; i < sorted.length; ) {
			int thisIndex = getIndex((TreeNode) sorted[i]);

			// Removing a child that sits before the target shifts later siblings down one, so the
			// insert slot is lowered by one. Example: moving the child at 0 to index 3 among four
			// children asks for slot 2, which puts it before the child that was at 3.
			if (index != thisIndex) {
				firstMove = true;
				TreePosition.removeNodeFromParent(model, (VectorSelectableNode) sorted[i]);
				int adjust = 0;
				if (index > thisIndex)
					adjust = -1;
				TreePosition tp = TreePosition.forChildIndex(this, index + adjust);
				tp.insertNode((VectorSelectableNode) sorted[i], model, false);
			}

			// The next child goes right after the one just placed, whether or not that one moved.
			index = getIndex((TreeNode) sorted[i]) + 1;
			i++;
		}

		if (surface) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getRealChildCount()));
		}

		return firstMove;
	}


	public void assignValues(SelectableObject other) {
		assignValues(other, true);
	}


	/**
	 * With proofIDs, a copy from the same document drops its ID and root mark so proofID gives it
	 * a fresh number. A copy from another document asks for the other node's ID and keeps its own
	 * if that one is taken. proofID then runs from the root either way. A source that is not a
	 * VectorSelectableNode skips the ID step.
	 */
	public void assignValues(SelectableObject other, boolean proofIDs) {
		if (other == this)
			return;

		super.assignValues(other);

		// Goes through setHidingChildren, so a change fires HIDING_CHILDREN_PROPERTY.
		if (other instanceof VectorSelectableNode)
			setHidingChildren(((VectorSelectableNode) other).hideChildren);

		if (proofIDs) {
			TreeNode root = getRoot();

			if (other instanceof VectorSelectableNode) {
				VectorSelectableNode v = (VectorSelectableNode) other;
				if (v.getRoot() == root) {
					setValue(ID_KEY, null);
					setTransientValue(DOCUMENT_ROOT_KEY, null);
				}
				else
					requestID(v.getID());

				proofID((VectorSelectableNode) root);
			}
		}
	}


	/**
	 * Keeps, in their given order, the VectorSelectableNodes whose parent chain reaches the node's
	 * getRoot(). Other objects are dropped, and null gives an empty array. The same test runs
	 * twice, first to count and then to fill the array.
	 */
	public static VectorSelectableNode[] isolateChildrenInDocument(Object[] children) {
		if (children == null)
			return new VectorSelectableNode[0];

		int getShortestLength = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof VectorSelectableNode) {
				VectorSelectableNode n = (VectorSelectableNode) children[i];
				VectorSelectableNode root = (VectorSelectableNode) n.getRoot();
				boolean found = root == n;

				while (n != null && !found) {
					n = (VectorSelectableNode) n.getParent();
					found = root == n;
				}

				if (found)
					getShortestLength++;
			}
		}

		VectorSelectableNode[] toReturn = new VectorSelectableNode[getShortestLength];

		getShortestLength = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof VectorSelectableNode) {
				VectorSelectableNode n = (VectorSelectableNode) children[i];
				VectorSelectableNode root = (VectorSelectableNode) n.getRoot();
				boolean found = root == n;

				while (n != null && !found) {
					n = (VectorSelectableNode) n.getParent();
					found = root == n;
				}

				if (found)
					toReturn[getShortestLength++] = (VectorSelectableNode) children[i];
			}
		}

		return toReturn;
	}


	public Object[] isolateSortedChildren(Object[] children) {
		return sortChildren(isolateChildren(children));
	}


	/**
	 * The mirror of moveUp: a child stays put when the slot below it holds a selected child that
	 * could not move.
	 */
	public boolean moveDown(Object[] children, DefaultTreeModel model) {
		if (model == null)
			return this.children.moveDown(children);

		Object[] sorted = isolateSortedChildren(children);
		// Here newIndex comes from the first sorted entry and oldIndex from the last. The final
		// event reaches from one slot before newIndex, floored at 0, up to oldIndex.
		int newIndex = getIndex((TreeNode) sorted[0]);
		int oldIndex = getIndex((TreeNode) sorted[sorted.length - 1]);
		if (sorted.length != children.length)
			throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");

		Thread current = Thread.currentThread();
		boolean resetForReserve = false;

		if (!reservedThreads.contains(current)) {
			resetForReserve = true;
			reservedThreads.add(current);
		}

		boolean firstMove = false;
		// Walking from the first entry, limit is the lowest slot a child may move into. Example
		// with five children and slots 1 and 3 selected: 1 moves to 0 and sets limit to 1, then 3
		// moves to 2. With slots 0 and 1 selected, both fail the test and nothing moves.
		int limit = 0;
		for (int i = 0; i < sorted.length; i++) {
			int index = getIndex((TreeNode) sorted[i]);

			if (index > limit && moveDown((TreeNode) sorted[i], model)) {
				firstMove = true;
				limit = index;
			}
			else
				limit = index + 1;
		}

		if (resetForReserve) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, newIndex - 1), oldIndex));
		}

		return firstMove;
	}


	/**
	 * Mirror of toFront: working back from the last sorted entry, each child moves down until it
	 * reaches slot 0, so the moved children end up first in their sorted order.
	 */
	public boolean toBack(Object[] children, DefaultTreeModel model) {
		if (model == null)
			return this.children.toBack(children);

		Object[] sorted = isolateSortedChildren(children);
		if (sorted.length != children.length)
			throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");

		Thread current = Thread.currentThread();
		boolean surface = false;

		if (!reservedThreads.contains(current)) {
			reservedThreads.add(current);
			surface = true;
		}

		boolean firstMove = false;
		for (int i = sorted.length - 1; i >= 0; ) {
			boolean worked = true;

			while (worked) {
				worked = moveDown((TreeNode) sorted[i], model);

				if (worked)
					firstMove = true;
			}

			i--;
		}

		if (surface) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getRealChildCount()));
		}

		return firstMove;
	}


	/**
	 * Moves the child one slot toward the end by removing it through the model and inserting it at
	 * its old index plus one; the last child stays. When called alone, it reserves the thread to
	 * keep the listener quiet, then sends one event for the two swapped slots.
	 */
	public boolean moveUp(TreeNode child, DefaultTreeModel model) {
		if (model == null)
			return children.moveUp(child);

		Thread current = Thread.currentThread();
		boolean resetForReserve = false;

		if (!reservedThreads.contains(current)) {
			resetForReserve = true;
			reservedThreads.add(current);
		}

		int oldIndex = getIndex(child);
		boolean firstMove = false;

		if (oldIndex != getRealChildCount() - 1) {
			firstMove = true;
			TreePosition.removeNodeFromParent(model, (VectorSelectableNode) child);
			TreePosition tp = TreePosition.forChildIndex(this, oldIndex + 1);
			tp.insertNode((VectorSelectableNode) child, model, false);
		}

		if (resetForReserve) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, oldIndex, Math.min(getRealChildCount() - 1, oldIndex + 1)));
		}

		return firstMove;
	}


	/**
	 * Collects the distinct VectorSelectableNode parents of the given tree nodes in first-seen
	 * order; other objects and other parent types are skipped.
	 */
	public static VectorSelectableNode[] getParents(Object[] children) {
		Vector parents = new Vector();

		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof TreeNode) {
				Object parent = ((TreeNode) children[i]).getParent();

				if (parent instanceof VectorSelectableNode && !parents.contains(parent))
					parents.add(parent);
			}
		}

		return (VectorSelectableNode[]) parents.toArray(new VectorSelectableNode[parents.size()]);
	}


	/**
	 * Swaps the child with the one in front of it by moving that sibling, not the child, from
	 * oldIndex - 1 to oldIndex. Example: with A B C and C given, B is removed and put back at slot
	 * 2, giving A C B. A child already at 0 stays, and false is returned.
	 */
	public boolean moveDown(TreeNode child, DefaultTreeModel model) {
		if (model == null)
			return children.moveDown(child);

		Thread current = Thread.currentThread();
		boolean resetForReserve = false;

		if (!reservedThreads.contains(current)) {
			resetForReserve = true;
			reservedThreads.add(current);
		}

		int oldIndex = getIndex(child);
		boolean firstMove = false;

		if (oldIndex != 0) {
			firstMove = true;
			VectorSelectableNode inFront = (VectorSelectableNode) getChildAt(oldIndex - 1);
			TreePosition.removeNodeFromParent(model, inFront);
			TreePosition tp = TreePosition.forChildIndex(this, oldIndex);
			tp.insertNode(inFront, model, false);
		}

		if (resetForReserve) {
			reservedThreads.remove(current);

			if (firstMove)
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, oldIndex - 1), oldIndex));
		}

		return firstMove;
	}


	/**
	 * Uses getChildCount, so a node hiding its children reports itself a leaf.
	 */
	public boolean isLeaf() {
		if (getChildCount() == 0)
			return true;
		else
			return false;
	}


	/**
	 * Shared starting value for getObjectIDs, which allocates a new array only when a match is
	 * found.
	 */
	private static transient final VectorSelectableNode[] emptyArray = new VectorSelectableNode[0];
	/**
	 * Key of the transient mark pointing at the root of the document a node's ID was last checked
	 * against. proofID and getObjectID treat a node whose mark is not the current root as a stray.
	 */
	protected static final String DOCUMENT_ROOT_KEY = "document root";


	/**
	 * Returns this node alone if it holds the ID, without searching below it. Otherwise it returns
	 * the matches from each child's subtree, joined in child order.
	 */
	private VectorSelectableNode[] getObjectIDs(long id) {
		Long l = (Long) getValue(ID_KEY);

		if (l != null && l.longValue() == id)
			return new VectorSelectableNode[] { this };

		VectorSelectableNode[] a = emptyArray;

		for (int i = 0; i < getRealChildCount(); i++) {
			VectorSelectableNode child = (VectorSelectableNode) getChildAt(i);
			VectorSelectableNode[] more = child.getObjectIDs(id);

			if (more.length > 0) {
				VectorSelectableNode[] both = new VectorSelectableNode[a.length + more.length];
				System.arraycopy(a, 0, both, 0, a.length);
				System.arraycopy(more, 0, both, a.length, more.length);
				a = both;
			}
		}

		return a;
	}


	/**
	 * Parses the version at the end of the creator value: the text after the last space, with one
	 * leading 'v' dropped. Example: "tool v2.5" gives 2.5 and "tool 3" gives 3.0. No value, an
	 * empty last token or unparsable text gives 0.
	 */
	public float getCreator() {
		String s = (String) getValue("creator");

		if (s == null)
			return 0;

		try {
			s = s.substring(s.lastIndexOf(" ") + 1).trim();

			if (s.charAt(0) == 'v')
				s = s.substring(1);

			float creator = Float.parseFloat(s);
			return creator;
		} catch (Exception e) {
			return 0;
		}
	}


	private static Enumeration emptyEnumeration;


	/**
	 * Created once and then shared; nextElement returns null rather than throwing.
	 */
	private static Enumeration getEmptyEnumeration() {
		if (emptyEnumeration == null) {
			emptyEnumeration = new Enumeration() {
				public boolean hasMoreElements() {
					return false;
				}

				public Object nextElement() {
					return null;
				}
			};
		}

		return emptyEnumeration;
	}


	/**
	 * Enumerates every child even while they are hidden, unlike getChildCount.
	 */
	public Enumeration children() {
		if (children == null)
			return getEmptyEnumeration();
		else
			return children.elements();
	}


	/**
	 * Unlike the other getters, creates the vector and its listener if there is none yet.
	 */
	public WatchableVector getChildVector() {
		if (children == null)
			constructChildren();
		return children;
	}


	/**
	 * Returns null for a missing vector or an out-of-range index instead of throwing, and ignores
	 * hiding.
	 */
	public TreeNode getChildAt(int n) {
		if (children == null)
			return null;

		if (0 <= n && n < children.size())
			return (TreeNode) children.get(n);
		else
			return null;
	}


	public int getChildCount() {
		if (children == null)
			return 0;

		if (hideChildren)
			return 0;

		return children.size();
	}


	/**
	 * Counts children whether or not they are hidden; the move, ID and printing code relies on
	 * this count.
	 */
	public int getRealChildCount() {
		if (children == null)
			return 0;

		return children.size();
	}


	/**
	 * The root mark is held aside and cleared while the superclass writes, then put back, so what
	 * the superclass writes does not include the root reference. The children follow as a count
	 * and then each child, hidden ones included. readObjectData reads them back in this order.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		Object root = getTransientValue(DOCUMENT_ROOT_KEY);
		setTransientValue(DOCUMENT_ROOT_KEY, null);
		super.writeObjectData(out);
		setTransientValue(DOCUMENT_ROOT_KEY, root);

		// write the children
		int count = getRealChildCount();
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeObject(getChildAt(i));
	}


	/**
	 * Reads the count and children written by writeObjectData after the superclass data. Children
	 * are appended to any already present, and each MutableTreeNode is given this node as parent,
	 * since no parent link is written here.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);

		if (children == null)
			constructChildren();

		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Object k = in.readObject();
			children.add(k);

			if (k instanceof MutableTreeNode) {
				MutableTreeNode m = (MutableTreeNode) k;
				m.setParent(this);
			}
		}
	}


	/**
	 * Does nothing if the vector exists, so the listener is attached once per node.
	 */
	public void constructChildren() {
		if (children != null)
			return;

		children = new WatchableVector();
		listDataListener = new ListDataListener() {
			// Clears the root mark through the whole subtree so proofID sees the added nodes as
			// strays. Their IDs are kept only where no marked node holds the same one.
			private void nullifyID(VectorSelectableNode n) {
				n.setTransientValue(DOCUMENT_ROOT_KEY, null);

				for (int i = 0; i < n.getRealChildCount(); i++) {
					VectorSelectableNode child = (VectorSelectableNode) n.getChildAt(i);
					nullifyID(child);
				}
			}


			public void intervalAdded(ListDataEvent e) {
				Object check = Thread.currentThread();

				// Events caused by a reserved thread are dropped here; the outermost call sends
				// one contentsChanged afterwards.
				if (reservedThreads.contains(check))
					return;

				checkParents();

				// A failure for one index is printed and skipped, so the remaining added nodes are
				// still processed.
				for (int a = e.getIndex0(); a <= e.getIndex1(); a++) {
					try {
						VectorSelectableNode n = (VectorSelectableNode) children.get(a);
						nullifyID(n);
					} catch (ArrayIndexOutOfBoundsException aioob) {
						System.err.println(new StringBuffer("index0: ").append(e.getIndex0()).append(" index1: ").append(e.getIndex1()).append(" a: ").append(a).toString());
						aioob.printStackTrace();
					}
				}

				// IDs are proofed from the root, since an added subtree can clash with any node in
				// the document.
				VectorSelectableNode root = (VectorSelectableNode) getRoot();
				root.proofID(root);

				// Passes the event on with the same type and range.
				fireListDataEvent(e.getType(), e.getIndex0(), e.getIndex1());
			}


			public void intervalRemoved(ListDataEvent e) {
				Object check = Thread.currentThread();

				if (reservedThreads.contains(check))
					return;

				// Removed nodes are not renumbered; only the parents are reset before the event is
				// passed on.
				checkParents();

				fireListDataEvent(e.getType(), e.getIndex0(), e.getIndex1());
			}


			public void contentsChanged(ListDataEvent e) {
				Object check = Thread.currentThread();

				if (reservedThreads.contains(check))
					return;

				checkParents();
				// proofID called on any node runs from the root it is given.
				proofID((VectorSelectableNode) getRoot());
				fireListDataEvent(e.getType(), e.getIndex0(), e.getIndex1());
			}
		};

		children.addListDataListener(listDataListener);
	}


	/**
	 * Points every child, hidden ones included, at this node as parent.
	 */
	private void checkParents() {
		for (int i = 0; i < getRealChildCount(); i++) {
			VectorSelectableNode child = (VectorSelectableNode) getChildAt(i);
			child.setParent(this);
		}
	}


	/**
	 * Renumbers IDs so that each ID in the tree is held by one node marked with this root. index
	 * collects the holders of each ID and the highest ID. Nodes without an ID get new numbers
	 * above that maximum. For a shared ID, the first holder already marked with this root keeps it
	 * and every other holder gets a new number, so new numbers never meet an existing ID. Returns
	 * true only when two marked nodes shared an ID. Example: root 1, A 2, B 2 unmarked and C
	 * without an ID gives B and C the IDs 3 and 4, in Hashtable order.
	 */
	protected boolean proofID(VectorSelectableNode root) {
		if (root != this)
			return root.proofID(root);

		Hashtable ids = new Hashtable();
		long maxNumber = index(ids, root);
		boolean proofed = false;

		Object k;
		for (Enumeration e = ids.keys(); e.hasMoreElements(); ) {
			k = e.nextElement();
			Object v = ids.get(k);

			// This is the String key index uses for nodes without an ID; all other keys are the
			// Number values stored under ID_KEY.
			if (k.equals("null key")) {
				if (v instanceof Vector) {
					Vector value = (Vector) v;

					for (int i = 0; i < value.size(); i++) {
						VectorSelectableNode n = (VectorSelectableNode) value.get(i);
						n.setValue(ID_KEY, new Long(maxNumber + 1));
						n.setTransientValue(DOCUMENT_ROOT_KEY, this);
						maxNumber++;
					}
				}

				else {
					VectorSelectableNode n = (VectorSelectableNode) v;
					n.setValue(ID_KEY, new Long(maxNumber + 1));
					n.setTransientValue(DOCUMENT_ROOT_KEY, this);
					maxNumber++;
				}
			}

			else if (k instanceof Number) {
				if (v instanceof Vector) {
					Vector value = (Vector) v;
					boolean foundOne = false;

					for (int i = 0; i < value.size(); i++) {
						VectorSelectableNode n = (VectorSelectableNode) value.get(i);
						Object r = n.getTransientValue(DOCUMENT_ROOT_KEY);

						// A root mark of any other type is refused with ClassCastException.
						if (r != null)
							if (!(r instanceof VectorSelectableNode))
								throw new ClassCastException(new StringBuffer("class type: ").append(r.getClass().getName()).toString());

						VectorSelectableNode r2 = (VectorSelectableNode) r;

						if (r2 == this) {
							if (!foundOne) {
								foundOne = true;
							}
							else {
								proofed = true;
								n.setValue(ID_KEY, new Long(maxNumber + 1));
								n.setTransientValue(DOCUMENT_ROOT_KEY, this);
								maxNumber++;
							}
						}

						else {
							n.setValue(ID_KEY, new Long(maxNumber + 1));
							n.setTransientValue(DOCUMENT_ROOT_KEY, this);
							maxNumber++;
						}
					}
				}

				else if (v instanceof VectorSelectableNode) {
					// A sole holder keeps its ID whatever its mark was, and is marked with this
					// root.
					VectorSelectableNode n = (VectorSelectableNode) v;
					n.setTransientValue(DOCUMENT_ROOT_KEY, this);
				}

				else
					throw new RuntimeException(new StringBuffer("Unexpected key (").append(k.getClass().getName()).append("): ").append(k).toString());
			}

			else
				throw new RuntimeException(new StringBuffer("Unexpected key (").append(k.getClass().getName()).append("): ").append(k).toString());
		}

		return proofed;
	}


	/**
	 * Walks the subtree in preorder, mapping each ID, or "null key" when there is none, to its
	 * single holder or to a Vector of holders in visit order. Returns the highest ID in the
	 * subtree, or -1 if no node there has one.
	 */
	private long index(Hashtable ids, VectorSelectableNode root) {
		Object k = this.getValue(ID_KEY);
		long maxNumber = -1;

		if (k != null)
			maxNumber = ((Number) k).longValue();

		if (k == null)
			k = "null key";

		Object v = ids.get(k);

		if (v == null)
			ids.put(k, this);

		else if (v instanceof Vector) {
			Vector h = (Vector) v;
			h.add(this);
		}

		else {
			Vector h2 = new Vector();
			h2.add(v);
			h2.add(this);
			ids.put(k, h2);
		}

		for (int i = 0; i < getRealChildCount(); i++) {
			VectorSelectableNode child = (VectorSelectableNode) getChildAt(i);
			long childMax = child.index(ids, root);

			if (childMax > maxNumber)
				maxNumber = childMax;
		}

		return maxNumber;
	}


	public VectorSelectableNode getObjectID(long id) {
		return getObjectID(id, true);
	}


	/**
	 * Searches from the root. With correctStrays, a node found with the ID but not marked with the
	 * root triggers proofID and a fresh search; without it, such a node is passed over.
	 */
	public VectorSelectableNode getObjectID(long id, boolean correctStrays) {
		VectorSelectableNode root = (VectorSelectableNode) getRoot();
		return root.getObjectID(root, id, correctStrays);
	}


	/**
	 * Counts stray corrections in progress on this node, so a search reaching it again during its
	 * own correction can be stopped.
	 */
	private transient int innerCtr = 0;


	/**
	 * Preorder search that returns the first marked holder of the ID, or null.
	 */
	private VectorSelectableNode getObjectID(VectorSelectableNode root, long id, boolean correctStrays) {
		Number n = (Number) getValue(ID_KEY);

		if (n != null && n.longValue() == id) {
			if (getTransientValue(DOCUMENT_ROOT_KEY) == root)
				return this;

			else if (correctStrays) {
				// A nonzero counter means this node was reached again during the search begun
				// after proofID, so the counter is reset and the call fails instead of repeating.
				if (innerCtr > 0) {
					innerCtr = 0;
					throw new RuntimeException("getObjectID() called recursively");
				}

				root.proofID(root);
				innerCtr++;
				VectorSelectableNode returnValue = getObjectID((VectorSelectableNode) getRoot(), id, correctStrays);
				innerCtr--;
				return returnValue;
			}
		}

		for (int i = 0; i < getRealChildCount(); i++) {
			VectorSelectableNode child = (VectorSelectableNode) getChildAt(i);
			VectorSelectableNode answer = child.getObjectID(root, id, correctStrays);

			if (answer != null)
				return answer;
		}

		return null;
	}


	/**
	 * Returns -1 when the node has no ID.
	 */
	public long getID() {
		if (this.getValue(ID_KEY) == null)
			return -1;

		return ((Number) this.getValue(ID_KEY)).longValue();
	}


	public TreeState createTreeState(JTree tree) {
		return new TreeState(this, tree);
	}


	public void restoreTreeState(Object treeState, JTree tree) {
		this.restoreTreeState(treeState, tree, true, true, true);
	}


	/**
	 * Static, so reserving a thread mutes the listeners of every node in every tree for that
	 * thread, not just this node's listener.
	 */
	private static Vector reservedThreads = new Vector();
	/**
	 * Created with the vector in constructChildren; the outermost batch call invokes it directly
	 * to send its single event.
	 */
	private ListDataListener listDataListener;


	/**
	 * Restores with the thread reserved so the listeners stay quiet. For the call that reserved
	 * the thread, the finally block releases it and sends one contentsChanged from 0 to the child
	 * count, even if the restore throws.
	 */
	public void restoreTreeState(Object treeState, JTree tree, boolean order, boolean selectedState, boolean expandedState) {
		if (treeState instanceof TreeState) {
			TreeState state = (TreeState) treeState;
			Object t = Thread.currentThread();
			boolean mainThisLevel;
			if (reservedThreads.contains(t))
				mainThisLevel = false;

			else {
				mainThisLevel = true;
				reservedThreads.add(t);
			}

			try {
				state.restore(this, tree, order, selectedState, expandedState);
			} finally {
				if (mainThisLevel) {
					reservedThreads.remove(t);
					listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getRealChildCount()));
				}
			}
		}
		else
			throw new IllegalArgumentException(new StringBuffer("The tree state object must come from the createTreeState method.  This object is the wrong class: ").append(treeState.getClass().getName()).toString());
	}
}
