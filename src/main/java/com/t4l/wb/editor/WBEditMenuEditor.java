/*
 * Supplies the Cut, Copy, Paste, Delete, Duplicate and Select All items for the right-click menu
 * of canvases and visual members. When a popup opens, updateContextualMenu records the clicked
 * object, enables each item from the playback mode, the object's lock state and the canvas count,
 * then appends the items. Choosing any item also runs a shared listener, which hands the recorded
 * object to the inherited select method.
 */
package com.t4l.wb.editor;

import com.t4l.editor.Editor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderActions;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class WBEditMenuEditor extends Editor {
	WebBlenderFrame frame;
	WebBlenderActions actions;
	/**
	 * Set by each updateContextualMenu call: empty when a canvas was clicked, otherwise holding
	 * just the clicked object. It starts empty until a popup is built.
	 */
	Object[] contextualArray = new Object[0];
	JMenuItem cutItem;
	JMenuItem copyItem;
	JMenuItem pasteItem;
	JMenuItem deleteItem;
	JMenuItem duplicateItem;
	JMenuItem selectAllItem;
	
	/**
	 * All six items share this listener, so whichever one is chosen passes the array recorded when
	 * the popup was built, with false, to select.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			select(contextualArray, false);
		}
	};
	
	public WBEditMenuEditor(WebBlenderFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
		this.actions = frame.getActions();
		// The items are built once and reused for every popup; updateContextualMenu only changes
		// their enabled state and adds them again.
		cutItem = actions.makeContextualMenuItem(actions.cut, false);
		copyItem = actions.makeContextualMenuItem(actions.copy, false);
		pasteItem = actions.makeContextualMenuItem(actions.paste, false);
		deleteItem = actions.makeContextualMenuItem(actions.delete, false);
		duplicateItem = actions.makeContextualMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeContextualMenuItem(actions.selectAll, false);
		
		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		deleteItem.addActionListener(actionListener);
		duplicateItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
	}

	/**
	 * A null lead selection fails both instanceof tests, so the editor is hidden.
	 */
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas) {
			return true;
		}
		if (obj instanceof VisualMember) {
			return true;
		}
		return false;
	}
	

	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
		// nothing
	}

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		if (clickedObject instanceof VisualCanvas) {
			contextualArray  = new Object[0];
		} else {
			contextualArray  = new Object[] {clickedObject};
		}
		// Anything that is not a VisualComponent counts as locked, which disables delete, cut and
		// duplicate for it outside playback mode.
		boolean isLocked = true;
		if (clickedObject instanceof VisualComponent) {
			isLocked = ((VisualComponent)clickedObject).isLocked();
		}
		
		// In playback mode every item is disabled, whatever was clicked.
		boolean playbackMode = frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE;
		if (playbackMode) {
			cutItem.setEnabled(false);
			copyItem.setEnabled(false);
			pasteItem.setEnabled(false);
			deleteItem.setEnabled(false);
			duplicateItem.setEnabled(false);
			selectAllItem.setEnabled(false);
		} else {
			deleteItem.setEnabled(!isLocked);
			cutItem.setEnabled(!isLocked);
			boolean moreThanOneCanvas = frame.getGroup().getCanvasCount() > 1;
			boolean canvasIsSelected = clickedObject instanceof VisualCanvas;
			// For a clicked canvas, the canvas count replaces the lock result for cut and delete:
			// a group with one canvas gives false, so the last canvas cannot be cut or deleted.
			if (canvasIsSelected) {
				cutItem.setEnabled(moreThanOneCanvas);
				deleteItem.setEnabled(moreThanOneCanvas);
			}
			duplicateItem.setEnabled(!isLocked);
			pasteItem.setEnabled(true);
			copyItem.setEnabled(true);
			selectAllItem.setEnabled(true);
		}
		
		// The separator is only added when earlier editors already put items in this menu, so the
		// menu never starts with one.
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		// Swing's Container.add removes a component from its previous parent, so the same item
		// objects can be placed in each new popup.
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(deleteItem);
		menu.add(duplicateItem);
		menu.add(selectAllItem);
	}
}
