package com.t4l.swing;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list that its items can be dragged out of. The list is its own drag gesture and drag source
 * listener: subclasses start the drag in dragGestureRecognized, through dragSource.
 */
public abstract class DragList extends JList implements DragGestureListener, DragSourceListener {
	protected DragSource dragSource = DragSource.getDefaultDragSource();

	public DragList(ListModel model) {
		super(model);
		// The list is both the component watched and the gesture listener, so a copy or move
		// gesture on it calls dragGestureRecognized here.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * These drag source callbacks do nothing; subclasses override the ones they need.
	 */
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
