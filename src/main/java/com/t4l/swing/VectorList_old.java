/*
 * Shows a WatchableVector as a JList whose items can be deleted with Delete or Backspace and
 * dragged to a new slot in the list. A mouse press records the object under the cursor and a
 * screen anchor for its cell. The first drag after that press starts a platform drag carrying an
 * encoded transferable, plus a translucent snapshot of the cell when the desktop supports drag
 * images. The drop target listener moves an XOR-drawn insertion bar, auto-scrolls the enclosing
 * scroll pane with two timers, and on drop hands the old and new index to reorder. draggedObject,
 * dragEvent, indicatedPosition and paintedIndicatedRect are shared state: the mouse listener sets
 * them, and the release, drag-end, exit and drop handlers clear them.
 */
package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.util.WatchableVector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public class VectorList_old extends JList {
	/**
	 * Static, so every list shares one toolkit; it turns the dragged object into the Transferable
	 * that mouseDragged passes to startDrag.
	 */
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();

	WatchableVector vector;
	VectorListModel model;
	ActionManager actionManager;

	/**
	 * These default to false, but the constructor turns both deletable and draggable on.
	 */
	boolean deletable = false;
	boolean draggable = false;
	boolean acceptingAllDrops = false;

	public boolean isAcceptingAllDrops() {
		return acceptingAllDrops;
	}

	public void setAcceptingAllDrops(boolean b) {
		acceptingAllDrops = b;
	}

	/**
	 * Single-index form; JList returns null for an index outside the model, and indicatedRect
	 * relies on that when the slot equals the vector size.
	 */
	public Rectangle getCellBounds(int a) {
		return getCellBounds(a, a);
	}

	/**
	 * Insertion slot from 0 to vector size while a drop is indicated, or -1 when none is.
	 */
	int indicatedPosition = -1;
	
	/**
	 * Non-null from a press on a cell until release, drag end or drop; while it is set, the
	 * selection model drops anchor, lead and interval changes.
	 */
	Object draggedObject = null;
	/**
	 * Reset to null on each press and set on the first drag, so each press starts at most one
	 * drag.
	 */
	DragGestureEvent dragEvent = null;

	DragGestureListener dragListener = new DragGestureListener() {
		public void dragGestureRecognized(DragGestureEvent e) {
		}
	};

	static DragSource dragSource = DragSource.getDefaultDragSource();

	/**
	 * Clears the indicator and stops both scroll timers when the drag ends or leaves, then
	 * repaints to remove the bar.
	 */
	DragSourceListener dragSourceListener = new DragSourceListener() {
		public void dragDropEnd(DragSourceDropEvent dsde) {
			draggedObject = null;
			indicatedPosition = -1;
			paintedIndicatedRect = null;
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}

		public void dragEnter(DragSourceDragEvent dsde) {
		}

		public void dragExit(DragSourceEvent dse) {
			indicatedPosition = -1;
			paintedIndicatedRect = null;
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}

		public void dragOver(DragSourceDragEvent dsde) {
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

	};

	/**
	 * Runs every 100 ms while the drop pointer is above the scroll pane, moving one block up and
	 * clamping at 0.
	 */
	Timer scrollUp = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				v = Math.max(0, v - scrollBar.getBlockIncrement());
				scrollBar.setValue(v);
			}
		}
	});
	
	/**
	 * The mirror of scrollUp: moves one block down and clamps at the scroll bar maximum.
	 */
	Timer scrollDown = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = getScrollBar();
			if (scrollBar != null) {
				int v = scrollBar.getValue();
				v = Math.min(scrollBar.getMaximum(), v + scrollBar
						.getBlockIncrement());
				scrollBar.setValue(v);
			}
		}
	});

	/**
	 * Walks up the parent chain and returns the nearest enclosing JScrollPane, or null if the list
	 * is not inside one.
	 */
	private static JScrollPane getScrollPane(Component c) {
		while (c != null) {
			if (c instanceof JScrollPane)
				return (JScrollPane) c;
			c = c.getParent();
		}
		return null;
	}

	private JScrollBar getScrollBar() {
		JScrollPane s = getScrollPane(this);
		if (s != null)
			return s.getVerticalScrollBar();
		return null;
	}

	DragGestureRecognizer dragRecognizer;

	/**
	 * Only acts when deletable is set; every selected index is removed through delete.
	 */
	KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (deletable
					&& (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
				int[] i = getSelectedIndices();
				delete(i);
			}
		}
	};

	MouseInputAdapter mouseListener = new MouseInputAdapter() {
		Object draggingLock = new Object();
		Point clickLoc, anchorDraggingPoint;
		long whenPressed;

		// Ends any pending drag: clears the slot, the bar and the dragged object, then stops
		// auto-scroll.
		public void mouseReleased(MouseEvent e) {
			indicatedPosition = -1;
			paintedIndicatedRect = null;
			draggedObject = null;
			scrollUp.stop();
			scrollDown.stop();
		}

		public void mouseDragged(MouseEvent e) {
			// Nothing happens unless the last press landed on a cell while the list was draggable.
			if (draggedObject == null) return;
			if (dragEvent == null && isDraggable()) {
				e.getPoint();
				// Second null check under the lock, so two drag events arriving together cannot
				// both start a drag.
				synchronized (draggingLock) {
					if (dragEvent==null) {
						final Transferable draggingTransferable = toolkit
								.encodeTransferable(draggedObject);
						Vector list = new Vector();
						list.add(e);
						dragEvent = new DragGestureEvent(dragRecognizer,
								DnDConstants.ACTION_COPY, e.getPoint(), list) {
							// Falls back to the mouse event that started the
							// drag when no trigger event is available.
							public InputEvent getTriggerEvent() {
								InputEvent trigger = super.getTriggerEvent();
								if (trigger != null)
									return trigger;
								else
									return e;
							}
						};
						try {
							if (isDragImageSupported()) {
								BufferedImage draggingImage = getImage(draggedObject);
								// clickLoc is converted to screen coordinates in place. Example: a
								// press at (30,10) in a cell at (0,0) with inset 4 gives an anchor
								// of screen(30,10) plus (-34,-11). The translation is then
								// (-34,-11), so the image's cell area lines up with the cell under
								// the cursor.
								Point s = clickLoc;
								SwingUtilities.convertPointToScreen(s,
										(Component) e.getSource());
								// Offset image relative to click
								Point translation = new Point(
										anchorDraggingPoint.x - s.x,
										anchorDraggingPoint.y - s.y);
								dragEvent.startDrag(null, draggingImage,
										translation, draggingTransferable,
										dragSourceListener);
							}
							else {
								dragEvent.startDrag(null, draggingTransferable,
										dragSourceListener);
							}
						} catch (InvalidDnDOperationException idoe) {
						}
					}
				}
			}
		}

		private boolean isDragImageSupported() {
			// Returns false when the desktop property is absent or not a Boolean.
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty(
					"DnD.isDragImageSupported");
			if (supported != null && supported instanceof Boolean) {
				return ((Boolean) supported).booleanValue();
			}
			return false;
		}

		public void mousePressed(MouseEvent e) {
			// clickLoc is stored on every press, because mouseDragged reads it later for the image
			// offset.
			clickLoc = e.getPoint();
			if (!isDraggable())
				return;
			whenPressed = System.currentTimeMillis();
			// Takes the vector lock and then draggingLock, so the element is read while the vector
			// cannot change.
			synchronized (vector) {
				synchronized (draggingLock) {
					dragEvent = null;
					Point p = e.getPoint();
					int index = locationToIndex(p);
					if (index==-1) draggedObject = null;
					else {
						draggedObject = vector.get(index);
						Rectangle r = getCellBounds(index);
						// Screen position of the pressed cell's corner, shifted by the image inset
						anchorDraggingPoint = e.getPoint();
						SwingUtilities.convertPointToScreen(anchorDraggingPoint, (Component)e.getSource());
						// Moves the anchor back to the cell's corner, then a further imageInset
						// left and 1 up to match the margin getImage puts around the cell.
						anchorDraggingPoint.x += -(p.x-r.x) - imageInset;
						anchorDraggingPoint.y += -(p.y-r.y) - 1;
					}
				}
			}
		}
	};

	public VectorList_old(WatchableVector vector, ActionManager manager) {
		this(vector, manager, false);
	}

	public VectorList_old(WatchableVector vector, ActionManager manager,
			boolean inverted) {
		super(new VectorListModel_old(vector, inverted));

		model = (VectorListModel) getModel();

		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		// Drags are started by hand in mouseDragged; this recognizer only serves as the source of
		// the DragGestureEvent built there.
		dragRecognizer = dragSource
				.createDefaultDragGestureRecognizer(
						this,
						DnDConstants.ACTION_MOVE,
						dragListener);

		this.actionManager = manager;
		setVector(vector);
		setDeletable(true);
		addKeyListener(keyListener);
		setDraggable(true);

		// Ignores selection changes while an object is being dragged, so passing over other cells
		// does not move the selection.
		setSelectionModel(new DefaultListSelectionModel() {
			public void setAnchorSelectionIndex(int a) {
				if (draggedObject == null)
					super.setAnchorSelectionIndex(a);
			}

			public void setLeadSelectionIndex(int a) {
				if (draggedObject == null)
					super.setLeadSelectionIndex(a);
			}

			public void setSelectionInterval(int a, int b) {
				if (draggedObject == null)
					super.setSelectionInterval(a, b);
			}
		});

		new DropTarget(this, new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent e) {
			}

			public void dragExit(DropTargetEvent e) {
				indicatedPosition = -1;
				scrollUp.stop(); scrollDown.stop();
				repaint();
			}

			public void dragOver(DropTargetDragEvent e) {
				// Rejects all drags when the list is neither draggable nor accepting all drops,
				// and rejects drags not started here (draggedObject null) unless all drops are
				// accepted.
				if (!isDraggable() && !isAcceptingAllDrops()) {
					e.rejectDrag(); return;
				}
				if (!isAcceptingAllDrops() && isDraggable() && draggedObject==null) {					
					e.rejectDrag();
					return;
				}
				e.acceptDrag(e.getDropAction());
				Point p1 = new Point(e.getLocation());
				Point p2 = new Point(e.getLocation());
				// The location is mapped into list coordinates for the insertion bar, and
				// separately into scroll pane coordinates to choose a scroll direction.
				p2 = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(),p2,VectorList_old.this);
				dragIndicator(p2);
				
				final JScrollPane scrollPane = getScrollPane(VectorList_old.this);
				if (scrollPane!=null) {
					p1 = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), p1, scrollPane);
					// A pointer above the pane scrolls up and one below it scrolls down; inside
					// the pane, both timers stop.
					if (p1.y < 0) {
						scrollUp.start();
						scrollDown.stop();
					}
					else if (p1.y > scrollPane.getHeight()) {
						scrollUp.stop();
						scrollDown.start();
					}
					else {
						scrollUp.stop(); scrollDown.stop();
					}
				}
			}

			// Uses the same rejection rules as dragOver, but only a drag started in this list
			// (draggedObject non-null) is accepted and reordered.
			public void drop(DropTargetDropEvent e) {
				scrollUp.stop(); scrollDown.stop();
				if (!isDraggable() && !isAcceptingAllDrops()) {
					e.rejectDrop(); return;
				}
				if (!isAcceptingAllDrops() && isDraggable() && draggedObject==null) {
					e.rejectDrop();
					return;
				}
				Point p = e.getLocation();
				SwingUtilities.convertPoint(
						SwingUtilities.getWindowAncestor(VectorList_old.this), p,
						VectorList_old.this);
				dragIndicator(p);
				if (draggedObject != null) {
					e.acceptDrop(e.getDropAction());
					if (indicatedPosition == -1) {
						throw new RuntimeException(
								"An error occurred while dropping an object in this list: "
										+ "I couldn't find the correct position to insert the element.");
					}

					Vector v = getVector();
					synchronized (v) {
						// The old index is looked up while holding the vector lock, so it still
						// matches when reorder runs.
						int i = v.indexOf(draggedObject);
						reorder(draggedObject, i, indicatedPosition);
					}
					setSelectedValue(draggedObject, true);
					e.dropComplete(true);
					draggedObject = null;
				} else
					e.rejectDrop();
				indicatedPosition = -1;
				paintedIndicatedRect = null;
				draggedObject = null;
				repaint();
			}

			public void dropActionChanged(DropTargetDragEvent e) {
			}

		});
	}

	/**
	 * Returns the first cell whose midpoint lies past p, comparing x when getVisibleRowCount() is
	 * 1 and y otherwise, or the vector size when p is past every cell. Example: with rows 20 high
	 * at y 0, 20 and 40, p.y=25 passes row 0 (midpoint 10) and stops at row 1 (midpoint 30),
	 * giving slot 1.
	 */
	public int dragIndicator(Point p) {
		for (int a = 0; a < vector.size(); a++) {
			Rectangle r = getCellBounds(a);
			if (getVisibleRowCount() == 1) {
				if (p.x < (r.x + r.width / 2)) {
					setIndicatedPosition(a);
					return indicatedPosition;
				}
			} else {
				if (p.y < (r.y + r.height / 2)) {
					setIndicatedPosition(a);
					return indicatedPosition;
				}
			}
		}
		setIndicatedPosition(vector.size());
		return indicatedPosition;
	}

	private void setIndicatedPosition(int a) {
		indicatedPosition = a;
		// Draws straight onto getGraphics outside paint, and only when the bar moves.
		// paintedIndicatedRect records what is on screen, so handlers that null it need repaint()
		// to clear the pixels.
		Rectangle r = indicatedRect();
		if (r!=null && !r.equals(paintedIndicatedRect)) {
			Graphics2D g2 = (Graphics2D)getGraphics();
			// XOR painting erases the previous indicator and draws the new one
			g2.setXORMode(Color.white);
			if (paintedIndicatedRect!=null) g2.fill(paintedIndicatedRect);
			paintedIndicatedRect = indicatedRect();
			if (paintedIndicatedRect!=null) g2.fill(paintedIndicatedRect);
		}
	}
	
	Rectangle paintedIndicatedRect = null;

	/**
	 * Returns a 2-pixel bar across the leading edge of the cell at the slot; for example, row 1 at
	 * y=20 gives Rectangle(0,19,width,2). When the slot equals the size, getCellBounds is null and
	 * the bar sits on the trailing edge of the last cell.
	 */
	private Rectangle indicatedRect() {
		if (indicatedPosition != -1) {
			Rectangle r = getCellBounds(indicatedPosition);
			if (getVisibleRowCount() == 1) {
				if (r == null) {
					r = getCellBounds(vector.size() - 1);
					return new Rectangle(r.x + r.width - 1, r.y, 2, r.height);
				} else
					return new Rectangle(r.x - 1, r.y, 2, r.height);
			} else {
				if (r == null) {
					r = getCellBounds(vector.size() - 1);
					return new Rectangle(0, r.y + r.height - 1, getWidth(), 2);
				} else
					return new Rectangle(0, r.y - 1, getWidth(), 2);
			}
		}
		return null;
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Reused drag-image buffer; a buffer of the wrong size is returned to the ImageUtilities pool
	 * and a new one is checked out.
	 */
	protected BufferedImage bi;

	protected int imageInset = 4;

	/**
	 * Finds the object's index by identity and renders it as selected and focused. The size comes
	 * from the fixed cell size, or from the renderer's preferred size where that is -1, plus
	 * imageInset on each side. Example: a 100x20 cell with inset 4 gives a 108x28 image. The
	 * shared bi is returned, so the next call overwrites it.
	 */
	protected BufferedImage getImage(Object obj) {
		int index = -1;
		for (int a = 0; a < vector.size(); a++) {
			if (vector.get(a) == obj) {
				index = a;
				a = vector.size();
			}
		}
		Component c = getCellRenderer().getListCellRendererComponent(this, obj,
				index, true, true);
		Dimension d = new Dimension(getFixedCellWidth(), getFixedCellHeight());
		if (d.width == -1)
			d.width = c.getPreferredSize().width;
		if (d.height == -1)
			d.height = c.getPreferredSize().height;

		Dimension t = new Dimension(d);
		t.height += 2 * imageInset;
		t.width += 2 * imageInset;
		
		
		if (bi==null || bi.getWidth()!=t.width || bi.getHeight()!=t.height) {
			if (bi!=null) {
				bi.flush();
				ImageUtilities.checkinImage(bi);
			}
			bi = ImageUtilities.checkoutImage(t.width, t.height, BufferedImage.TYPE_INT_ARGB, true);
		}
		
		Graphics2D g = bi.createGraphics();
		ImageUtilities.clearImage(bi);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,.5f));
		Shape frame;
		// The frame is rounded when os.name contains MAC, and square otherwise.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1) {
			frame = new RoundRectangle2D.Float(0, 0, bi.getWidth() - 1, bi
					.getHeight() - 1, 4 * imageInset, 4 * imageInset);
		} else
			frame = new Rectangle(0, 0, bi.getWidth() - 1, bi.getHeight() - 1);

		JComponent j = null;
		if (c instanceof JComponent)
			j = (JComponent) c;

		// The fill is the renderer's background when it is a JComponent; otherwise it is the color
		// MiscAWT gives for the text highlight.
		g.setColor(MiscAWT.getColor(SystemColor.textHighlight, Color.white));
		if (j!=null) g.setColor(j.getBackground());
		
		// The frame is filled and outlined at half alpha, then the cell is painted at full alpha,
		// offset by the inset.
		g.fill(frame);
		g.setColor(g.getColor().darker());
		g.draw(frame);

		g.setTransform(AffineTransform.getTranslateInstance(imageInset,
				imageInset));
		c.setSize(d);

		boolean wasOpaque = true;
		// Opacity is switched off while painting so the frame shows through, then restored because
		// the renderer component is shared with normal list painting.
		if (j != null) {
			wasOpaque = j.isOpaque();
			j.setOpaque(false);
		}
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f));
		c.paint(g);
		if (j != null) {
			j.setOpaque(wasOpaque);
		}
		return bi;
	}

	public void setDraggable(boolean b) {
		draggable = b;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * Passing the current vector does nothing; any other vector is also handed to the model.
	 */
	public void setVector(WatchableVector vector) {
		if (vector == this.vector) {
			return;
		}
		this.vector = vector;
		model.setVector(vector);
	}

	public WatchableVector getVector() {
		return vector;
	}

	public final void delete(int i) {
		delete(new int[] { i });
	}

	public void delete(int[] i) {
		// Sorts the caller's array in place, then works from the highest index down so each
		// removal does not shift the ones still to come. Example: [3,1] becomes [1,3], and 3 is
		// removed before 1.
		java.util.Arrays.sort(i);
		synchronized (vector) {
			if (actionManager == null) {
				for (int a = i.length - 1; a >= 0; a--) {
					vector.remove(i[a]);
				}
			} else {
				// With a manager, the objects are collected in descending index order and removed
				// as one action; a LockedException is caught and the call returns quietly.
				Vector objs = new Vector();
				for (int a = i.length - 1; a >= 0; a--) {
					Object obj = vector.get(i[a]);
					objs.add(obj);
				}
				try {
					Action action = makeRemoveAction(objs.toArray());
					actionManager.perform(action);
				} catch (LockedException e) {
				}

			}
		}
	}

	/**
	 * Protected so a subclass can supply a different action; the objects first pass through
	 * SelectableTreeNode.isolateSelectableTreeNodes.
	 */
	protected Action makeRemoveAction(Object array[]) throws LockedException {
		RemoveAction remove = new RemoveAction(actionManager
				.getDocumentEditor(), SelectableTreeNode
				.isolateSelectableTreeNodes(array));
		return remove;
	}

	public void reorder(Object obj, int oldindex, int newindex) {
		throw new Error(
				"Unresolved compilation problem: \n\tThe constructor ChangeOrderAction(DocumentEditor, int, Object[], int) is undefined\n");
	}
}
