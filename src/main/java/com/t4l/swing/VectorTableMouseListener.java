/*
 * Starts drags of a VectorTable's rows and shares drag state with the table: draggedObject,
 * dragEvent and indicatedPosition. A press records its time, the row's object (row mapped through
 * cPos) and the press point. A drag more than 250 ms after the press builds one DragGestureEvent
 * under draggingLock and starts the drag, with a row image when drag images are supported. A
 * release clears the table's drag fields and stops its scroll timers.
 */
package com.t4l.swing;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

final class VectorTableMouseListener extends MouseInputAdapter {
	Object draggingLock;

	Point anchorDraggingPoint;

	long whenPressed;

	final VectorTable table;

	VectorTableMouseListener(VectorTable table) {
		this.table = table;
		draggingLock = new Object();
	}

	public void mouseReleased(MouseEvent e) {
		table.indicatedPosition = -1;
		table.draggedObject = null;
		table.scrollUp.stop();
		table.scrollDown.stop();
	}

	public void mouseDragged(MouseEvent e) {
		if (table.draggedObject == null)
			return;
		if (table.dragEvent == null
				&& System.currentTimeMillis() - whenPressed > 250
				&& table.isDraggable()) {
			e.getPoint();
			synchronized (draggingLock) {
				if (table.dragEvent == null) {
					final Transferable draggingTransferable = VectorTable.toolkit
							.encodeTransferable(table.draggedObject);
					Vector list = new Vector();
					list.add(e);
					table.dragEvent = new DragGestureEvent(
							table.dragRecognizer, DnDConstants.ACTION_COPY,
							e.getPoint(), list) {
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
					if (DragSource.isDragImageSupported()) {
						int index = -1;
						// Finds the row index by identity, ending the loop early once found.
						for (int a = 0; a < table.vector.size(); a++) {
							if (table.vector.get(a) == table.draggedObject) {
								index = a;
								a = table.vector.size();
							}
						}
						BufferedImage draggingImage = table.getImage(
								table.draggedObject, index);
						Point topLeft = new Point(0, table.getRowHeight()
								* index);
						// Inverted tables show row index at position rowCount-1-index. Example:
						// row height 16, 10 rows, index 2 gives y=16*7=112.
						if (table.inverted)
							topLeft = new Point(0, table.getRowHeight()
									* (table.getRowCount() - 1 - index));
						// Offset image relative to click
						Point s = anchorDraggingPoint;
						// Mutates the stored press point into the image offset, topLeft minus the
						// press minus inset. Example: press (50,120) with topLeft (0,112) and
						// inset 4 gives (-54,-12).
						s.x = topLeft.x - s.x - table.imageInset;
						s.y = -s.y + topLeft.y - table.imageInset;
						table.dragEvent.startDrag(null, draggingImage,
								s, draggingTransferable,
								table.dragSourceListener);
					} else {
						table.dragEvent.startDrag(null,
								draggingTransferable,
								table.dragSourceListener);
					}
				}
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		whenPressed = System.currentTimeMillis();
		// Locks the vector before draggingLock, the same order mouseDragged's single lock nests
		// inside, so the row lookup sees a stable vector.
		synchronized (table.vector) {
			synchronized (draggingLock) {
				table.dragEvent = null;
				Point p = e.getPoint();
				int index = table.cPos(table.rowAtPoint(p));

				if (index == -1)
					table.draggedObject = null;
				else {
					table.draggedObject = table.vector.get(index);
					table.getRowBounds(index);
					anchorDraggingPoint = e.getPoint();
				}
			}
		}
		table.repaint();
	}
}
