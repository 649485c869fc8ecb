/*
 * Provides bring-forward, send-backward, bring-to-front and send-to-back commands in both the
 * object menu and a right-click menu, each performing a ChangeOrderAction with a mode code on the
 * selected document editor. canMoveUp and canMoveDown decide which commands are enabled by asking
 * the objects' parent nodes, and they refuse any move when a locked visual component is included.
 * Forward and to-front share one enabled state, and backward and to-back share the other. The
 * constructor routes the menu items to a shared dispatcher and refreshes their enabled state
 * whenever a ChangeOrderAction is reported. The right-click items are created with the object and
 * get their listener on the first right-click.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.resources.Messages;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class OrderEditor extends Editor {
	JMenuItem moveUp;
	JMenuItem moveDown;
	JMenuItem toFront;
	JMenuItem toBack;
	DocumentManager docManager;
	SelectionModel selectionModel;

	// ChangeOrderAction modes: 0 = up, 1 = down, 2 = to front, 3 = to back
	public void moveUp() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(),
					0);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// Ignore
		}
	}

	public void moveDown() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(),
					1);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// Ignore
		}
	}

	public void moveToFront() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(),
					2);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// Ignore
		}
	}

	public void moveToBack() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(),
					3);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// Ignore
		}
	}

	/**
	 * Each of the four object-menu items is mapped to its move method by identity; any other
	 * source is ignored.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == moveUp)
				moveUp();
			else if (src == moveDown)
				moveDown();
			else if (src == toFront)
				moveToFront();
			else if (src == toBack)
				moveToBack();
		}
	};

	/**
	 * Convenience form that takes the selection model and document manager from the frame.
	 */
	public OrderEditor(ApplicationFrame f) {
		this(f.getSelectionModel(), f.getDocumentManager());
	}

	/**
	 * Null arguments are rejected at once because shouldShow and the move methods dereference
	 * docManager.
	 */
	public OrderEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		if (selectionModel == null || docManager == null)
			throw new NullPointerException();
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		moveUp = makeMenuItem(Messages.getString("OrderEditor.BringForwardMenu"), Messages.getString("OrderEditor.BringForwardShortcut")); //$NON-NLS-1$ //$NON-NLS-2$
		moveDown = makeMenuItem(Messages.getString("OrderEditor.SendBackwardMenu"), Messages.getString("OrderEditor.SendBackwardShortcut")); //$NON-NLS-1$ //$NON-NLS-2$
		toFront = makeMenuItem(Messages.getString("OrderEditor.BringToFrontMenu"), Messages.getString("OrderEditor.BringToFrontShortcut")); //$NON-NLS-1$ //$NON-NLS-2$
		toBack = makeMenuItem(Messages.getString("OrderEditor.SendToBackMenu"), Messages.getString("OrderEditor.SendToBackShortcut")); //$NON-NLS-1$ //$NON-NLS-2$
		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);

		docManager.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * Same rule as the lock editor: hidden in marquee mode, otherwise shown only when the leading
	 * selection is accepted.
	 */
	public boolean shouldShow() {
		if (docManager.getRootFrame() instanceof ApplicationFrame ) {
			VisualCanvasPanel vcp = ((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel(); 
			if (vcp != null) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE)
					return false; 
			}
		}
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * The canvas is rejected before the node test, so it never gets order commands even if it is a
	 * VectorSelectableNode.
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas) {
			return false;
		}
		return (obj instanceof VectorSelectableNode);
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * True when at least one parent says the objects can move up, and then any locked
	 * VisualComponent forces false. For example, with parents A and B, where only A can move them,
	 * the result is true unless one object is locked; with no parents it is false.
	 */
	public boolean canMoveUp(Object[] obj) {
		boolean canMoveUp = false;
		VectorSelectableNode[] parents = VectorSelectableNode.getParents(obj);
		if (parents.length == 0)
			canMoveUp = false;
		else if (parents.length > 0) {
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveUp(obj))
					canMoveUp = true;
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent && ((VisualComponent) obj[i]).isLocked()) {
				return false;
			}
		}
		return canMoveUp;
	}

	/**
	 * Same rule as canMoveUp, in the other direction.
	 */
	public boolean canMoveDown(Object[] obj) {
		boolean canMoveDown = false;
		VectorSelectableNode[] parents = VectorSelectableNode.getParents(obj);
		if (parents.length == 0)
			canMoveDown = false;
		else if (parents.length > 0) {
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveDown(obj))
					canMoveDown = true;
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent && ((VisualComponent) obj[i]).isLocked()) {
				return false;
			}
		}
		return canMoveDown;
	}

	/**
	 * Recomputes both enabled states from the whole current selection.
	 */
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		setMoveUpEnabled(canMoveUp(obj));
		setMoveDownEnabled(canMoveDown(obj));
	}

	public void setMoveUpEnabled(boolean b) {
		moveUp.setEnabled(b);
		toFront.setEnabled(b);
	}

	public void setMoveDownEnabled(boolean b) {
		moveDown.setEnabled(b);
		toBack.setEnabled(b);
	}

	/**
	 * Nothing is added while shouldShow is false; the order is to front, forward, to back,
	 * backward, after a separator if the menu already holds items.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow()) return; 
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}

	JMenuItem contextualToFront = new JMenuItem(Messages.getString("OrderEditor.BringToFrontMenu")); //$NON-NLS-1$

	JMenuItem contextualMoveUp = new JMenuItem(Messages.getString("OrderEditor.BringForwardMenu")); //$NON-NLS-1$

	JMenuItem contextualToBack = new JMenuItem(Messages.getString("OrderEditor.SendToBackMenu")); //$NON-NLS-1$

	JMenuItem contextualMoveDown = new JMenuItem(Messages.getString("OrderEditor.SendBackwardMenu")); //$NON-NLS-1$

	/**
	 * Guards against attaching the context listener more than once, since the same four items are
	 * reused for every right-click.
	 */
	boolean contextListenerAdded;

	/**
	 * Holds the right-clicked object so the listener can reselect it before moving.
	 */
	Object[] contextualObjectArray = new Object[0];

	/**
	 * Enabled states are computed from the clicked object alone, not the whole selection. Because
	 * the listener selects that object first, the move applies to it. The items are always added,
	 * even when all are disabled.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		contextualObjectArray = new Object[] { clickedObject };
		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);
		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);
		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);
		if (!contextListenerAdded) {
			contextListenerAdded = true;
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					select(contextualObjectArray, false);
					if (e.getSource() == contextualMoveUp)
						moveUp();
					else if (e.getSource() == contextualMoveDown)
						moveDown();
					else if (e.getSource() == contextualToBack)
						moveToBack();
					else if (e.getSource() == contextualToFront)
						moveToFront();
				}
			};
			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(contextualToFront);
		menu.add(contextualMoveUp);
		menu.add(contextualToBack);
		menu.add(contextualMoveDown);
	}

}
