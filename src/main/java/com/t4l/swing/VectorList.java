package com.t4l.swing;

import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.util.WatchableVector;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * A list showing a WatchableVector (optionally in reverse order). The Delete and Backspace keys
 * delete the selected items (see {@link #delete(int[])}), and when dragging is enabled
 * ({@link #setDragEnabled(boolean)}) the selected items can be dragged to another place in the
 * list (see {@link #drop(Object[], int)}). Subclasses override delete and drop to make these
 * undoable actions.
 */
public class VectorList extends JList {
	private WatchableVector vector;
	private final VectorListModel model;
	private boolean deletable = true;

	/**
	 * The row before which dragged items would be inserted (0 to the row count), or -1 when no
	 * drag is over the list.
	 */
	protected int indicatedPosition = -1;

	/** The items being dragged out of this list, or null. */
	private Object[] draggingObjects = null;

	public VectorList(WatchableVector vector) {
		this(vector, false);
	}

	public VectorList(WatchableVector vector, boolean inverted) {
		super(new VectorListModel(vector, inverted));
		model = (VectorListModel) getModel();
		this.vector = vector;
		setDropMode(DropMode.INSERT);
		setTransferHandler(new ReorderTransferHandler());
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				if (code != KeyEvent.VK_DELETE && code != KeyEvent.VK_BACK_SPACE)
					return;
				if (!isDeletable())
					return;
				int[] selected = getSelectedIndices();
				if (selected.length == 0)
					return;
				// Consumed only when something is deleted, so other key handling still sees Delete
				// and Backspace when nothing is selected.
				e.consume();
				delete(selected);
			}
		});
	}

	public WatchableVector getVector() {
		return vector;
	}

	public void setVector(WatchableVector v) {
		if (v == vector)
			return;
		vector = v;
		model.setVector(v);
		revalidate();
		repaint();
	}

	/** The row of an object, or -1 if it is not in the list. */
	public int indexOf(Object obj) {
		WatchableVector v = vector;
		if (v == null || obj == null)
			return -1;
		synchronized (v) {
			int i = v.indexOf(obj);
			if (i == -1)
				return -1;
			// Inverted rows count from the end: with 5 items, vector index 1 shows at row 3.
			return model.inverted ? v.size() - 1 - i : i;
		}
	}

	/** The vector index of a row. */
	private int toVectorIndex(int row) {
		return model.inverted ? vector.size() - 1 - row : row;
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * Removes the items at the given rows from the vector.
	 */
	public void delete(int[] rows) {
		if (rows.length == 0)
			return;
		// One lock covers the row-to-index mapping and the removals, so both see the same size.
		synchronized (vector) {
			int[] idx = new int[rows.length];
			for (int a = 0; a < rows.length; a++)
				idx[a] = toVectorIndex(rows[a]);
			// Removing from the highest index down keeps the lower indices valid. A row given
			// twice is removed once, and out-of-range rows are skipped.
			Arrays.sort(idx);
			for (int a = idx.length - 1; a >= 0; a--) {
				if (idx[a] >= 0 && idx[a] < vector.size() && (a == idx.length - 1 || idx[a] != idx[a + 1]))
					vector.remove(idx[a]);
			}
		}
		clearSelection();
	}

	/**
	 * Called when items dragged in this list are dropped before the given row (0 to the row
	 * count, counted before the items are taken out). Moves the items there, keeping their order.
	 */
	public void drop(Object[] objs, int insertionIndex) {
		synchronized (vector) {
			Vector rows = new Vector();
			for (int a = 0; a < model.getSize(); a++)
				rows.add(model.getElementAt(a));
			int target = insertionIndex;
			// Each dragged item above the insertion row moves the target up by one once it is
			// taken out. Rows A B C D with A dropped before row 3 give target 2, so the result is
			// B C A D.
			for (int a = 0; a < objs.length; a++) {
				int r = rows.indexOf(objs[a]);
				if (r != -1 && r < insertionIndex)
					target--;
			}
			rows.removeAll(Arrays.asList(objs));
			// Clamped, so a target past the end appends and a negative one inserts at the top.
			target = Math.max(0, Math.min(target, rows.size()));
			rows.addAll(target, Arrays.asList(objs));
			// The rows are in list order; reversing them gives the vector order to rebuild.
			if (model.inverted)
				java.util.Collections.reverse(rows);
			// All dragged items leave the vector first. Adding them back in ascending final
			// position puts each at its final index, because everything before it is already in
			// place.
			for (int a = 0; a < objs.length; a++)
				vector.remove(objs[a]);
			// insert in ascending order of the final positions
			for (int i = 0; i < rows.size(); i++) {
				Object obj = rows.get(i);
				if (Arrays.asList(objs).contains(obj))
					vector.add(i, obj);
			}
		}
		// Selects the moved items at their new rows.
		setSelectedIndices(rowsOf(objs));
	}

	private int[] rowsOf(Object[] objs) {
		int[] r = new int[objs.length];
		for (int a = 0; a < objs.length; a++)
			r[a] = indexOf(objs[a]);
		return r;
	}

	/** Whether items of this list are being dragged now. */
	public boolean isDraggingNow() {
		return draggingObjects != null;
	}

	/** The items being dragged, or an empty array. */
	public Object[] getDraggingObjects() {
		Object[] d = draggingObjects;
		// Returns a new empty array, so callers never get null.
		return d == null ? new Object[0] : d;
	}

	public void repaintCell(int row) {
		if (row < 0 || row >= getModel().getSize())
			return;
		Rectangle r = getCellBounds(row, row);
		if (r != null)
			repaint(r);
	}

	private void setIndicatedPosition(int i) {
		if (i == indicatedPosition)
			return;
		indicatedPosition = i;
		repaint();
	}

	/**
	 * The flavor of a drag out of a VectorList: the dragged items as an Object[] (in list
	 * order), within this Java VM. It is the object flavor of the program's clipboard, so drop
	 * targets elsewhere (such as the page canvas) read it too.
	 */
	public static final DataFlavor OBJECTS_FLAVOR = JavaClipboardToolkit.OBJECT_FLAVOR;

	/**
	 * Drags the selected items; a drop inside this list moves them, drops from elsewhere are
	 * refused.
	 */
	class ReorderTransferHandler extends TransferHandler {
		/** Copy is offered too, for targets outside the list (the list itself only moves). */
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			final Object[] selected = getSelectedValues();
			if (selected.length == 0)
				return null;
			// Marks the drag as coming from this list; canImport refuses every drop while this is
			// null.
			draggingObjects = selected;
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { OBJECTS_FLAVOR };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return OBJECTS_FLAVOR.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor))
						throw new UnsupportedFlavorException(flavor);
					return selected;
				}
			};
		}

		protected void exportDone(JComponent source, Transferable data, int action) {
			// Runs after every drag out of this list, whether it was dropped or not.
			draggingObjects = null;
			setIndicatedPosition(-1);
		}

		public boolean canImport(TransferSupport support) {
			if (draggingObjects == null || !support.isDrop()
					|| !support.isDataFlavorSupported(OBJECTS_FLAVOR)) {
				setIndicatedPosition(-1);
				return false;
			}
			JList.DropLocation loc = (JList.DropLocation) support.getDropLocation();
			setIndicatedPosition(loc.getIndex());
			return true;
		}

		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			int index = ((JList.DropLocation) support.getDropLocation()).getIndex();
			Object[] objs = draggingObjects;
			setIndicatedPosition(-1);
			// A drop past all rows gives -1, and the items are appended.
			if (index < 0)
				index = getModel().getSize();
			drop(objs, index);
			return true;
		}
	}
}
