package com.t4l.action;

import com.t4l.action.resources.Messages;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An undoable edit of a document. Subclasses do the work in <code>doWork()</code> and take it
 * back in <code>undoWork()</code>; the <code>ActionManager</code> calls <code>doAction()</code>
 * and <code>undoAction()</code>, which also restore the selection that belongs to each side of the
 * edit and run the action hooks.
 * <p>
 * Two actions of the same class on the same objects may be joined into one undoable edit:
 * <code>concatenate()</code> asks the later action's <code>concatenateAfter()</code>, which
 * usually compares the event keys of the two (one mouse drag or one typing run shares a key).
 */
public abstract class Action implements javax.swing.Action {
	/** Never performed. */
	public static final int STATE_NEW = 0;
	/** Performed or redone: the finished state. */
	public static final int STATE_DONE = 1;
	/** Undone. */
	public static final int STATE_UNDONE = 2;

	/**
	 * May be null; every use in this class checks for that first.
	 */
	protected DocumentEditor docEditor;

	/**
	 * These arrays hold copies made by cloneArray, so they are never null, and later changes to
	 * the caller's arrays do not reach them.
	 */
	private Object[] changedObjects;
	private Object[] selectionBefore;
	private Object[] selectionAfter;
	private VectorSelectableNode documentRoot;
	private int state = STATE_NEW;
	/**
	 * The stamp from markCompleted. It is 0 until the action is first done or undone, and
	 * setLastCompleted may replace it.
	 */
	private long lastCompleted = 0;
	private Vector hooks;
	private Hashtable values;

	/**
	 * The last stamp given to any action, guarded by the lock on Action.class.
	 */
	private static long completionCounter = 0;

	/**
	 * The selection before and after the action is the document editor's current selection.
	 */
	public Action(DocumentEditor docEditor, Object[] changedObjects) throws LockedException {
		// Both sides start as the editor's selection at construction time, or as an empty array
		// without an editor or a model.
		this(docEditor, changedObjects, currentSelection(docEditor), currentSelection(docEditor));
	}

	/**
	 * @param selectionBefore the selection restored when the action is undone.
	 * @param selectionAfter the selection set when the action is done; null for none.
	 * @throws LockedException if <code>abortIfLocked()</code> and a changed object is locked.
	 */
	public Action(DocumentEditor docEditor, Object[] changedObjects, Object[] selectionBefore,
			Object[] selectionAfter) throws LockedException {
		this.docEditor = docEditor;
		// The copy comes first, so the lock loop below sees no objects for a null argument instead
		// of failing.
		this.changedObjects = cloneArray(changedObjects);
		this.selectionBefore = cloneArray(selectionBefore);
		this.selectionAfter = cloneArray(selectionAfter);

		// abortIfLocked runs from the constructor, before a subclass has set its own fields, so an
		// override cannot rely on them.
		if (abortIfLocked()) {
			for (int i = 0; i < this.changedObjects.length; i++) {
				if (isLocked(this.changedObjects[i]))
					throw new LockedException(Messages.getString("Action.LockedError")); //$NON-NLS-1$
			}
		}
		// "ShortDescription" is javax.swing.Action.SHORT_DESCRIPTION, set to the simple class
		// name: com.t4l.action.CombinedAction gives "CombinedAction".
		putValue("ShortDescription", getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)); //$NON-NLS-1$
	}

	private static Object[] currentSelection(DocumentEditor docEditor) {
		if (docEditor == null)
			return new Object[0];
		SelectionModel model = docEditor.getSelectionModel();
		if (model == null)
			return new Object[0];
		// The constructor copies whatever this returns.
		return model.getSelection();
	}

	/** The value under which a document object keeps its lock (as VisualComponent does). */
	private static final String LOCKED_KEY = "locked"; //$NON-NLS-1$

	/** Whether the given object is locked against edits: a document object whose lock is on. */
	protected static boolean isLocked(Object obj) {
		// Only a SelectableObject whose value is Boolean.TRUE is locked. A missing value or any
		// other value counts as unlocked.
		return obj instanceof SelectableObject && Boolean.TRUE.equals(((SelectableObject) obj).getValue(LOCKED_KEY));
	}

	/** A shallow copy of the array; null gives an empty array. */
	public static Object[] cloneArray(Object[] array) {
		if (array == null)
			return new Object[0];
		Object[] copy = new Object[array.length];
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	/** Does the edit. */
	protected abstract void doWork() throws Exception;

	/** Takes the edit back. */
	protected abstract void undoWork() throws Exception;

	/**
	 * Called on a later action of the same class and document with the earlier one; returns true
	 * if this action took over the earlier one, which is then dropped from the history.
	 */
	protected abstract boolean concatenateAfter(Action earlierAction);

	/**
	 * Whether this action absorbs the earlier action, so that both are undone as one edit. Only
	 * actions of the same class, for the same document editor and the same objects are offered to
	 * <code>concatenateAfter()</code>.
	 */
	public boolean concatenate(Action earlierAction) {
		// An action is never joined with itself.
		if (earlierAction == null || earlierAction == this)
			return false;
		if (earlierAction.getClass() != getClass())
			return false;
		if (earlierAction.docEditor != docEditor)
			return false;
		Object[] mine = getChangedObjects();
		Object[] theirs = earlierAction.getChangedObjects();
		if (mine.length != theirs.length)
			return false;
		for (int i = 0; i < mine.length; i++) {
			// Objects compare by identity and in order, so the same objects in another order do
			// not join.
			if (mine[i] != theirs[i])
				return false;
		}
		// The subclass decides only after every check above has passed.
		return concatenateAfter(earlierAction);
	}

	/** Performs (or redoes) the action, selects the selection after it, and runs the hooks. */
	public void doAction() throws Exception {
		// If doWork throws, the state, stamp and selection stay as they were and no hook runs.
		doWork();
		// The state and stamp are set before the selection and the hooks, so the hooks already see
		// the finished state.
		state = STATE_DONE;
		markCompleted();
		select(getSelectionAfterAction());
		runHooks();
	}

	/** Undoes the action, selects the selection before it, and runs the hooks. */
	public void undoAction() throws Exception {
		// If undoWork throws, the state, stamp and selection stay as they were and no hook runs.
		undoWork();
		state = STATE_UNDONE;
		markCompleted();
		select(getSelectionBeforeAction());
		runHooks();
	}

	private void markCompleted() {
		synchronized (Action.class) {
			long now = System.currentTimeMillis();
			// Stamps always rise, even within one millisecond or when the clock is set back: after
			// a stamp of 5000, a time of 5000 gives 5001.
			if (now <= completionCounter)
				now = completionCounter + 1;
			completionCounter = now;
			lastCompleted = now;
		}
	}

	private void select(Object[] selection) {
		// A null selection, which an overriding getter may return, leaves the current selection as
		// it is.
		if (docEditor == null || selection == null)
			return;
		SelectionModel model = docEditor.getSelectionModel();
		if (model != null)
			model.setSelection(selection);
	}

	private void runHooks() {
		if (hooks == null)
			return;
		// Runs over a copy, so a hook may add more hooks without disturbing this pass.
		Object[] r = hooks.toArray();
		for (int i = 0; i < r.length; i++) {
			try {
				((Runnable) r[i]).run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Adds a runnable that runs each time this action is done, undone or redone. */
	public void addActionHook(Runnable r) {
		if (hooks == null)
			hooks = new Vector();
		// A hook added twice runs only once per completion.
		if (!hooks.contains(r))
			hooks.add(r);
	}

	/** STATE_NEW, STATE_DONE or STATE_UNDONE. */
	public int getState() {
		return state;
	}

	/** When this action was last done or undone, as a strictly increasing stamp; 0 if never. */
	public long getLastCompleted() {
		return lastCompleted;
	}

	public void setLastCompleted(long t) {
		lastCompleted = t;
	}

	/** A transparent action (one that leaves no mark on the document) is undone with the next. */
	public boolean isTransparent() {
		return false;
	}

	/** Whether the action must run on the event dispatch thread. */
	public boolean shouldRunInsideAWT() {
		return true;
	}

	/** Whether building the action fails on locked objects. */
	public boolean abortIfLocked() {
		return true;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public Object[] getChangedObjects() {
		return changedObjects;
	}

	public Object[] getSelectionBeforeAction() {
		return cloneArray(selectionBefore);
	}

	public Object[] getSelectionAfterAction() {
		return cloneArray(selectionAfter);
	}

	public void setSelectionBeforeAction(Object[] selection) {
		selectionBefore = cloneArray(selection);
	}

	public void setSelectionAfterAction(Object[] selection) {
		selectionAfter = cloneArray(selection);
	}

	/**
	 * The root of the document this action edits: the one set, or else the root of the first
	 * changed (or selected) tree node.
	 */
	public VectorSelectableNode getDocumentRoot() {
		if (documentRoot == null) {
			// The root is found once and then cached. If the tree changes later, setDocumentRoot
			// is needed to update it.
			documentRoot = findRoot(changedObjects);
			if (documentRoot == null)
				documentRoot = findRoot(selectionBefore);
			if (documentRoot == null)
				documentRoot = findRoot(currentSelection(docEditor));
		}
		return documentRoot;
	}

	private static VectorSelectableNode findRoot(Object[] obj) {
		if (obj == null)
			return null;
		for (int i = 0; i < obj.length; i++) {
			// The first tree node in the array decides; other kinds of objects are skipped.
			if (obj[i] instanceof VectorSelectableNode)
				return (VectorSelectableNode) ((VectorSelectableNode) obj[i]).getRoot();
		}
		return null;
	}

	public void setDocumentRoot(VectorSelectableNode root) {
		documentRoot = root;
	}

	public Object getValue(String key) {
		if (values == null)
			return null;
		return values.get(key);
	}

	public void putValue(String key, Object value) {
		if (values == null)
			values = new Hashtable();
		// Null removes the key, since Hashtable refuses null values.
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	/*
	 * As a javax.swing.Action (the document manager's listeners receive actions as event sources
	 * of that type): performing it hands it to its document's action manager.
	 */
	private boolean enabled = true;
	private final java.beans.PropertyChangeSupport changeSupport = new java.beans.PropertyChangeSupport(this);

	public void actionPerformed(java.awt.event.ActionEvent e) {
		// A disabled action, or one without an editor, does nothing when performed.
		if (docEditor != null && enabled)
			docEditor.getActionManager().perform(this);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		boolean old = enabled;
		enabled = b;
		// PropertyChangeSupport fires only when the old and new values differ.
		changeSupport.firePropertyChange("enabled", old, b); //$NON-NLS-1$
	}

	public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Serializes an object into a temporary file, so it can be kept out of memory and read back
	 * as a fresh copy by <code>readObject()</code>.
	 */
	protected File writeObject(Object obj) {
		try {
			// Each call makes a new file, which stays until the JVM exits; nothing here deletes it
			// sooner.
			File file = File.createTempFile("action", ".ser"); //$NON-NLS-1$ //$NON-NLS-2$
			file.deleteOnExit();
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				// The object and everything it refers to must be serializable, or this fails with
				// an IOException that is passed on as a RuntimeException.
				out.writeObject(obj);
			} finally {
				// Closing in finally also flushes the buffer, and it runs even when the write
				// fails.
				out.close();
			}
			return file;
		} catch (IOException e) {
			throw new RuntimeException("The object could not be stored: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** Reads back an object stored by <code>writeObject()</code>. */
	protected Object readObject(File file) {
		try {
			// Each read yields a new copy, so one file can be read back more than once.
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("The object could not be read back: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("The object could not be read back: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
