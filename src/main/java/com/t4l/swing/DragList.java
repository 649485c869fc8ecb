package com.t4l.swing;

import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list that its items can be dragged out of. The list is its own drag gesture and drag source
 * listener; by default the selected value is dragged as text, and subclasses override
 * dragGestureRecognized to drag something richer.
 */
public class DragList extends JList implements DragGestureListener, DragSourceListener {
	protected DragSource dragSource = DragSource.getDefaultDragSource();

	public DragList(ListModel model) {
		super(model);
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		Object selected = getSelectedValue();
		if (selected == null)
			return;
		try {
			dragSource.startDrag(e, null, new StringSelection(selected.toString()), this);
		} catch (InvalidDnDOperationException ex) {
			System.err.println(ex.getLocalizedMessage());
		}
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragDropEnd(DragSourceDropEvent e) {
	}
}
