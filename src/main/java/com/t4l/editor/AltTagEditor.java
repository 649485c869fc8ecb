/*
 * Lets the user set an alt tag on the selected objects through an input dialog, opened from an
 * object-menu item or a context-menu item. The result becomes a SetAltTagAction performed through
 * the current document editor's action manager. The dialog starts with the lead selection's
 * existing alt tag, or its name when none is set. Images, animations, groups and shapes are
 * accepted; boxes are refused.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.html.HTMLUtils;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Sets the Alt Tag on the selected items.
 */
public class AltTagEditor extends Editor {

	String ALT_DIALOG_MSG = Messages.getString("AltTagEditor.DialogMessage"); //$NON-NLS-1$
	String ALT_DIALOG_TITLE = Messages.getString("AltTagEditor.Title"); //$NON-NLS-1$

	JMenuItem editTag;

	DocumentManager docManager;
	SelectionModel selectionModel;

	/**
	 * The object-menu item and the contextual item both open the same dialog.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == editTag || src == nameContextualItem) {
				edit();
			}
		}
	};

	JMenuItem nameContextualItem;

	/**
	 * Requires a nonempty selection and a VisualMember lead. Only the lead supplies the starting
	 * text, while the whole selection array is passed to the action.
	 */
	public void edit() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object objs[] = selectionModel.getSelection();
		if (objs.length < 1)
			return;
		Object lead = selectionModel.getLeadingSelection();
		if (!(lead instanceof VisualMember))
			return;
		String oldValue = ""; //$NON-NLS-1$
		Object oldTag = ((VisualMember) lead).getValue(HTMLUtils.KEY_ALTTAG);
		// A stored tag is cast to String; with none, the member's name is offered instead.
		if (oldTag != null)
			oldValue = (String) oldTag;
		else
			oldValue = ((VisualMember) lead).getName();
		String msg = ALT_DIALOG_MSG;
		String title = ALT_DIALOG_TITLE;
		int type = JOptionPane.PLAIN_MESSAGE;
		Object newValue = JOptionPane.showInputDialog(docEditor.getRootFrame(), msg, title, type, null, null, oldValue);
		// Cancelling the dialog returns null and leaves everything as it was.
		if (newValue == null)
			return;
		try {
			Long key = new Long(System.currentTimeMillis());
			SetAltTagAction ta = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
			docEditor.getActionManager().perform(ta);
		} catch (Exception ex) {
		}
	}

	public AltTagEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		editTag = makeMenuItem(Messages.getString("AltTagEditor.Title"), null, true); //$NON-NLS-1$
		editTag.addActionListener(actionListener);
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualImage)
			return true;
		if (obj instanceof VisualAnimation)
			return true;
		// Tested before groups and shapes, so a box that also belongs to one of those types is
		// still refused.
		if (obj instanceof VisualBox)
			return false;
		if (obj instanceof VisualGroup)
			return true;
		if (obj instanceof VisualShape)
			return true;
		return false;
	}

	public JPanel getPanel() {
		return null;
	}
	public void updatePanel() {
	}

	/**
	 * Adds the item without consulting shouldShow or acceptsObject.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(editTag);
	}
	Object contextualArray[] = new Object[0];
	/**
	 * The contextual item is made on first use and reused afterwards. It is added only for
	 * accepted objects and is disabled when the clicked object is locked.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		contextualArray = new Object[] {clickedObject};
		if (nameContextualItem == null) {
			nameContextualItem = makeMenuItem(Messages.getString("AltTagEditor.Title"), null, true); //$NON-NLS-1$
			nameContextualItem.addActionListener(actionListener);
		}
		if (acceptsObject(clickedObject)) {
			boolean locked = ((VisualComponent) clickedObject).isLocked();
			nameContextualItem.setEnabled(!locked);
			if (menu.getComponentCount() > 0)
				menu.addSeparator();
			menu.add(nameContextualItem);
		}
	}
}
