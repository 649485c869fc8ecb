/*
 * Shows a WatchableVector as a table and lets the user drag one row to a new place in it. The
 * table model reads the vector live, mapping rows to vector indices with cPos so an inverted table
 * shows the last element on top, and the vector listener refreshes the whole table on any change.
 * A drag is possible only while draggedObject is set; the DropTarget then tracks the insertion
 * line with positionAt, starts or stops the two scroll timers near the viewport edges, and on drop
 * hands the object to reorder. endDrag resets all drag state and runs both when the drop completes
 * here and when the drag source reports the drag's end.
 */
package com.t4l.swing;

import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.util.WatchableVector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.image.BufferedImage;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table with one row per element of a WatchableVector (optionally in reverse order). Each
 * column shows getColumnValue(element, column). A row can be dragged to another place (the
 * insertion line is drawn while dragging, and the table scrolls when the drag goes past its
 * top or bottom).
 */
public class VectorTable extends JTable {
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();

	WatchableVector vector;
	final boolean inverted;
	final String[] columnNames;
	boolean draggable = true;
	/**
	 * Padding in pixels around the row picture made by getImage, on every side.
	 */
	protected int imageInset = 4;

	/** The row before which a dragged row would go, or -1. */
	int indicatedPosition = -1;
	/**
	 * The element being dragged; null means no drag from this table, so the drop target refuses
	 * drags and drops.
	 */
	Object draggedObject = null;
	DragGestureEvent dragEvent = null;
	DragGestureRecognizer dragRecognizer;

	final DragSourceListener dragSourceListener = new DragSourceAdapter() {
		// Runs however the drag ended, so the drag state is cleared even after a failed or
		// cancelled drop.
		public void dragDropEnd(DragSourceDropEvent e) {
			endDrag();
		}

		public void dragExit(DragSourceEvent e) {
			indicatedPosition = -1;
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}
	};

	/**
	 * While a drag stays within 10 pixels of the viewport top, scrolls up one block every 100 ms,
	 * stopping at 0.
	 */
	final Timer scrollUp = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar bar = getScrollBar();
			if (bar != null)
				bar.setValue(Math.max(0, bar.getValue() - bar.getBlockIncrement()));
		}
	});

	final Timer scrollDown = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar bar = getScrollBar();
			if (bar != null)
				bar.setValue(Math.min(bar.getMaximum(), bar.getValue() + bar.getBlockIncrement()));
		}
	});

	final AbstractTableModel tableModel = new AbstractTableModel() {
		public int getRowCount() {
			// The null check matters during construction: setModel runs before the vector field is
			// assigned, so the table sees 0 rows then.
			return vector == null ? 0 : vector.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int c) {
			return columnNames[c];
		}

		public Object getValueAt(int row, int column) {
			synchronized (vector) {
				int i = cPos(row);
				// cPos gives -1 for a row outside the vector's current size, so a stale row shows
				// as an empty cell.
				if (i < 0)
					return null;
				return getColumnValue(vector.get(i), column);
			}
		}
	};

	final ListDataListener vectorListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			// Every kind of vector change rebuilds the whole table, since an inverted table's rows
			// all shift when the vector's size changes.
			tableModel.fireTableDataChanged();
		}

		public void intervalRemoved(ListDataEvent e) {
			tableModel.fireTableDataChanged();
		}

		public void contentsChanged(ListDataEvent e) {
			tableModel.fireTableDataChanged();
		}
	};

	public VectorTable(WatchableVector vector, String[] columnNames, boolean inverted) {
		this.columnNames = columnNames;
		this.inverted = inverted;
		// The model is installed before the vector field is set, relying on getRowCount's null
		// check.
		setModel(tableModel);
		this.vector = vector;
		vector.addListDataListener(vectorListener);
		VectorTableMouseListener mouse = new VectorTableMouseListener(this);
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		dragRecognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_MOVE, new DragGestureListener() {
					public void dragGestureRecognized(DragGestureEvent e) {
						// drags are started by VectorTableMouseListener
					}
				});
		new DropTarget(this, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				if (draggedObject == null) {
					e.rejectDrag();
					return;
				}
				e.acceptDrag(e.getDropAction());
				setIndicatedPosition(positionAt(e.getLocation()));
				JScrollPane pane = getScrollPane();
				if (pane != null) {
					Point p = SwingUtilities.convertPoint(VectorTable.this, e.getLocation(), pane.getViewport());
					// The 10-pixel bands are measured in viewport coordinates, so they follow the
					// visible part of the table, not the whole table.
					if (p.y < 10) {
						scrollUp.start();
						scrollDown.stop();
					} else if (p.y > pane.getViewport().getHeight() - 10) {
						scrollDown.start();
						scrollUp.stop();
					} else {
						scrollUp.stop();
						scrollDown.stop();
					}
				}
			}

			public void dragExit(DropTargetEvent e) {
				setIndicatedPosition(-1);
				scrollUp.stop();
				scrollDown.stop();
			}

			public void drop(DropTargetDropEvent e) {
				scrollUp.stop();
				scrollDown.stop();
				if (draggedObject == null) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(e.getDropAction());
				int position = positionAt(e.getLocation());
				// draggedObject is read before endDrag clears it.
				Object obj = draggedObject;
				endDrag();
				reorder(obj, position);
				e.dropComplete(true);
			}
		});
	}

	/** The value shown for an element in a column; by default the element itself. */
	protected Object getColumnValue(Object element, int column) {
		return element;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean b) {
		draggable = b;
	}

	/** The vector index shown in a row, or -1 for no row. */
	int cPos(int row) {
		// Maps a row to its vector index: with 4 elements, inverted, row 0 is index 3 and row 3 is
		// index 0.
		if (row < 0 || row >= vector.size())
			return -1;
		return inverted ? vector.size() - 1 - row : row;
	}

	/** The bounds of the row showing a vector index. */
	Rectangle getRowBounds(int index) {
		int row = inverted ? vector.size() - 1 - index : index;
		// Widened to the whole table so the drag picture covers every column.
		Rectangle r = getCellRect(row, 0, true);
		r.width = getWidth();
		return r;
	}

	/** The row before which a drop at p goes (0 to the row count). */
	int positionAt(Point p) {
		// Returns the first row whose vertical middle is below p: with 20-pixel rows, y=25 is
		// under row 0's middle (10) but above row 1's (30), so the drop goes before row 1.
		for (int row = 0; row < getRowCount(); row++) {
			Rectangle r = getCellRect(row, 0, true);
			if (p.y < r.y + r.height / 2)
				return row;
		}
		return getRowCount();
	}

	private void setIndicatedPosition(int i) {
		if (i != indicatedPosition) {
			indicatedPosition = i;
			repaint();
		}
	}

	private void endDrag() {
		draggedObject = null;
		dragEvent = null;
		indicatedPosition = -1;
		scrollUp.stop();
		scrollDown.stop();
		repaint();
	}

	/** Moves an element so that it shows before the given row (counted before it is moved). */
	public void reorder(Object obj, int row) {
		synchronized (vector) {
			int from = vector.indexOf(obj);
			if (from == -1)
				return;
			int fromRow = inverted ? vector.size() - 1 - from : from;
			// The object's own row leaves the list before insertion, so a target below it moves up
			// one. Example, not inverted: [A,B,C,D], moving A before row 3 (D) gives row 2; after
			// removal [B,C,D] A goes in at 2, giving [B,C,A,D].
			if (fromRow < row)
				row--;
			vector.remove(from);
			// Inverted, the row counts from the end of the shortened vector: [A,B,C,D] shows
			// D,C,B,A; moving D before row 3 (A) gives row 2, to = 3 - 2 = 1, vector [A,D,B,C],
			// shown C,B,D,A, and the selection goes to row 4 - 1 - 1 = 2, which is D.
			int to = inverted ? vector.size() - row : row;
			to = Math.max(0, Math.min(to, vector.size()));
			vector.add(to, obj);
			int shown = inverted ? vector.size() - 1 - to : to;
			getSelectionModel().setSelectionInterval(shown, shown);
		}
	}

	private JScrollPane getScrollPane() {
		Component c = getParent();
		// Walks up through the ancestors, so a table inside a viewport inside a scroll pane is
		// found; with no scroll pane, null turns auto-scrolling off.
		while (c != null && !(c instanceof JScrollPane))
			c = c.getParent();
		return (JScrollPane) c;
	}

	private JScrollBar getScrollBar() {
		JScrollPane s = getScrollPane();
		return s == null ? null : s.getVerticalScrollBar();
	}

	/** A translucent picture of the row of an element (at vector index), for dragging. */
	protected BufferedImage getImage(Object obj, int index) {
		Rectangle r = getRowBounds(index);
		// Each side is at least 1 pixel because BufferedImage refuses zero sizes.
		BufferedImage bi = new BufferedImage(Math.max(1, r.width + 2 * imageInset),
				Math.max(1, r.height + 2 * imageInset), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(getSelectionBackground().getRed(), getSelectionBackground().getGreen(),
				getSelectionBackground().getBlue(), 128));
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		// Moves the row's top-left to (imageInset, imageInset) and clips to the row, so paint
		// draws only that row over the half-transparent selection color.
		g.translate(imageInset - r.x, imageInset - r.y);
		g.clipRect(r.x, r.y, r.width, r.height);
		paint(g);
		g.dispose();
		return bi;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (indicatedPosition != -1) {
			int y;
			if (indicatedPosition < getRowCount())
				y = getCellRect(indicatedPosition, 0, true).y;
			else
				y = getRowCount() * getRowHeight();
			g.setColor(Color.black);
			// A 2-pixel black line centered on the row's top edge.
			g.fillRect(0, y - 1, getWidth(), 2);
		}
	}
}
