/*
 * Adds lock and unlock commands for visual components to the object menu and to a right-click
 * menu, and enables each command from the lock state of the current selection. Every command ends
 * in setLocked, which builds a SetLockAction for the selected document editor and performs it
 * through that editor's action manager. The constructor registers a document-manager listener that
 * refreshes the object-menu items whenever a SetLockAction is reported. Subclasses supply the
 * unlock panel and decide whether the right-click items appear when the canvas itself is clicked.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class LockEditor extends Editor {
	/**
	 * Any event source other than lockItem is treated as unlock, so this listener must only be
	 * attached to lockItem and unlockItem, as the constructor does.
	 */
	ActionListener menuActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == lockItem) 
				setLocked(true);
			else
				setLocked(false);
		}
	};
	
	JMenuItem lockItem = new JMenuItem(Messages.getString("LockEditor.LockMenu")); //$NON-NLS-1$
	JMenuItem unlockItem = new JMenuItem(Messages.getString("LockEditor.UnlockMenu")); //$NON-NLS-1$
	/**
	 * Acts on whatever the selected document editor currently has selected, which is why the
	 * right-click listener selects the clicked object before calling this. If SetLockAction's
	 * constructor throws LockedException, the trace is printed and nothing is performed.
	 */
	public void setLocked(boolean locked) {
		SetLockAction action = null; 
		try {
			action = new SetLockAction (docManager.getSelectedDocumentEditor(), locked);
		} catch (LockedException e) {
			e.printStackTrace();
			return;
		}
		docManager.getSelectedDocumentEditor().getActionManager(). perform(action);
	}
	
	DocumentManager docManager; 
	
	public abstract JPanel getUnlockPanel();
	/**
	 * Null arguments are rejected here because shouldShow and the selection checks dereference
	 * docManager without testing it.
	 */
	public LockEditor(SelectionModel model, DocumentManager docManager) {
		super(model);
		if (model == null || docManager == null)
			throw new NullPointerException();
		lockItem.addActionListener(menuActionListener);
		unlockItem.addActionListener(menuActionListener);
		this.docManager = docManager; 
		
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetLockAction) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * Nothing is added while shouldShow is false, and a separator is added only when the menu
	 * already holds items. Exceptions while adding are reported through ErrorManager instead of
	 * being thrown.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow())	return; 
		
		try {
			if (menu.getItemCount() > 0)
				menu.addSeparator();

			menu.add(lockItem);
			menu.add(unlockItem);
		} catch (Exception e) {
			System.err.println("Error setting up lock menu options..."); //$NON-NLS-1$
			ErrorManager.println(e);
		}

	}

	public JMenuItem getUnlockMenuItem() {
		return unlockItem;
	}
	
	public JMenuItem getLockMenuItem() {
		return lockItem;
	}
	
	/**
	 * Returns false while the canvas panel is in marquee mode; otherwise the result depends only
	 * on whether the leading selection is a VisualComponent. If the root frame is not an
	 * ApplicationFrame or it has no canvas panel, the mode check is skipped.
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

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualComponent) {
			return true;
		}
		return false;
	}
	
	public JPanel getPanel() {
		return null;
	}
	
	/**
	 * With one locked and one unlocked component selected, isSelectionLocked is true and
	 * isSelectionUnlocked is false, so only unlock is enabled. An empty selection enables only
	 * lock, and no selected document editor disables both.
	 */
	public void updatePanel() {
		lockItem.setEnabled(!isSelectionLocked());
		unlockItem.setEnabled(!isSelectionUnlocked());
	}

	/**
	 * Holds the right-clicked object so the shared listener can reselect it when an item fires;
	 * each right-click replaces it.
	 */
	Object[] contextualArray = new Object[0]; 
	JMenuItem lockContextualItem; 
	JMenuItem unlockContextualItem;
	
	/**
	 * If the clicked object is part of the current selection, lock is enabled when any selected
	 * component is unlocked and unlock when any is locked. Otherwise only the clicked object,
	 * treated as a VisualComponent, decides.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		contextualArray = new Object[] {clickedObject};
		// The items and their listener are built on the first right-click and reused after that.
		if (lockContextualItem == null) {
			lockContextualItem = new JMenuItem(Messages.getString("LockEditor.LockMenu")); //$NON-NLS-1$
			unlockContextualItem = new JMenuItem(Messages.getString("LockEditor.UnlockMenu")); //$NON-NLS-1$
			
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource(); 
					select(contextualArray, false); 
					if (src == lockContextualItem )
						setLocked(true);
					else 
						setLocked(false);
				}
			}; 
			lockContextualItem.addActionListener(actionListener);
			unlockContextualItem.addActionListener(actionListener);
		}
		SelectionModel s = getSelectionModel(); 
		
		boolean canLock, canUnlock; 
		if (s.contains(contextualArray)) {
			Object[] selection = s.getSelection();
			canLock = false; 
			canUnlock = false; 
			for(int i = 0; i < selection.length; i++) {
				if (selection[i] instanceof VisualComponent) {
					VisualComponent component = (VisualComponent)selection[i]; 
					if (component.isLocked())
						canUnlock = true;
					else
						canLock = true; 
				}
			}
		}
		else {
			VisualComponent component = (VisualComponent)clickedObject;
			canUnlock = component.isLocked();
			canLock = !canUnlock; 
		}
		// When the canvas itself is clicked, the items are added only if the subclass allows it;
		// otherwise the menu is left unchanged.
		if (!(clickedObject instanceof VisualCanvas) || showContextualItemsForCanvas()) {
			lockContextualItem.setEnabled(canLock);
			unlockContextualItem.setEnabled(canUnlock);
			
			if (menu.getComponentCount() > 0)
				menu.addSeparator(); 
			menu.add(lockContextualItem);
			menu.add(unlockContextualItem);
		}
	}

	public abstract boolean showContextualItemsForCanvas();

	/**
	 * True as soon as one selected VisualComponent is locked, and true when there is no selected
	 * document editor. Objects of other types are ignored, and an empty selection gives false.
	 */
	public static boolean isSelectionLocked(DocumentManager docManager) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return true;
		Object[] obj = docEditor.getSelectionModel().getSelection();
		if (obj.length == 0)
			return false; 

		boolean locked = false;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked())
					locked = true;
			}
		}
		return locked;
	}
	public boolean isSelectionLocked() {
		return isSelectionLocked(docManager);
	}
	/**
	 * True when no selected VisualComponent is locked, which includes an empty selection and a
	 * selection with no visual components; also true with no document editor.
	 */
	public static boolean isSelectionUnlocked(DocumentManager docManager) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return true;
		Object[] obj = docEditor.getSelectionModel().getSelection();
		boolean unlocked = true;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isLocked())
					unlocked = false;
			}
		}
		return unlocked;
	}
	public boolean isSelectionUnlocked() {
		return isSelectionUnlocked(docManager); 
	}
	/**
	 * Prefers the leading selection and otherwise takes the first VisualComponent in selection
	 * order; returns null when there is none.
	 */
	private VisualComponent getVisualComponent() {
		Object obj = selectionModel.getLeadingSelection();
		VisualComponent vc = null;
		
		if (obj instanceof VisualComponent)
			vc = (VisualComponent) obj;
		if (vc == null) {
			Object[] s = selectionModel.getSelection();
			for (int i = 0; i < s.length; i++) {
				if (s[i] instanceof VisualComponent) {
					vc = (VisualComponent) s[i];
					// Setting the index past the end ends the loop, so the first match is kept.
					i = s.length;//stop the loop.
				}
			}
			return vc;
		} else
			return vc;
	}
}
