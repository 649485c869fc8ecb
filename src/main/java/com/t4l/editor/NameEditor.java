/*
 * Offers one object-menu item that prompts for a new name and applies it to the selected objects
 * as a SetNameAction through the selected document editor's action manager. The dialog is
 * prefilled with the leading selection's current name, but the entered text goes to every selected
 * object, not only the leading one. The dialog text, the title and the menu label come from
 * Messages and can be replaced through the setters; setMenuString also relabels the item that has
 * already been built.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NameEditor extends Editor {
	String DIALOG_MSG = Messages.getString("NameEditor.EditNameDialogLabel"); //$NON-NLS-1$

	String DIALOG_TITLE = Messages.getString("NameEditor.EditNameDialogTitle"); //$NON-NLS-1$

	String editMemberMenu = Messages.getString("NameEditor.EditNameMenu"); //$NON-NLS-1$

	JMenuItem editTag;

	DocumentManager docManager;

	SelectionModel selectionModel;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == editTag)
				changeName();
		}
	};

	/**
	 * Returns without doing anything if the selection is empty, if the leading selection is not a
	 * VisualComponent, or if the dialog is cancelled, which gives null.
	 */
	public void changeName() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		if (objs.length < 1)
			return;
		Object lead = selectionModel.getLeadingSelection();
		if (!(lead instanceof VisualComponent))
			return;
		String oldValue = ((VisualComponent) lead).getName();
		String msg = DIALOG_MSG;
		String title = DIALOG_TITLE;
		int type = JOptionPane.PLAIN_MESSAGE;

		// The null icon and null choice list make the dialog show a free text field that starts
		// with the old name.
		Object newValue = JOptionPane.showInputDialog(docEditor.getRootFrame(), msg, title, type, null, null, oldValue);
		if (newValue == null)
			return;
		// A key is made from the current time in milliseconds and passed with the action. Any
		// exception from building or performing the action is discarded without a message.
		try {
			Long key = new Long(System.currentTimeMillis());
			SetNameAction action = new SetNameAction(docEditor, objs, newValue.toString(), key);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
		}
	}

	public NameEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		editTag = makeMenuItem(editMemberMenu, null, true);

		editTag.addActionListener(actionListener);

		docManager.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) {
					updatePanel();
				}
			}
		});
	}

	public boolean shouldShow() {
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

	public void updatePanel() {
	}

	/**
	 * Unlike shouldShow-gated menus, this adds the item on every call regardless of the selection;
	 * a separator comes first only when the menu already has items.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(editTag);
	}

	/**
	 * Gets the dialog message
	 * 
	 * @return Returns a String
	 */
	public String getDialogMessage() {
		return DIALOG_MSG;
	}

	/**
	 * Sets the dialog message
	 * 
	 * @param dialog_msg
	 *            The dialog message to set
	 */
	public void setDialogMessage(String dialog_msg) {
		DIALOG_MSG = dialog_msg;
	}

	/**
	 * Gets the dialog title
	 * 
	 * @return Returns a String
	 */
	public String getDialogTitle() {
		return DIALOG_TITLE;
	}

	/**
	 * Sets the dialog title
	 * 
	 * @param dialog_title
	 *            The dialog title to set
	 */
	public void setDialogTitle(String dialog_title) {
		DIALOG_TITLE = dialog_title;
	}

	/**
	 * Gets the editMemberMenu
	 * 
	 * @return Returns a String
	 */
	public String getMenuString() {
		return editMemberMenu;
	}

	/**
	 * Sets the editMemberMenu
	 * 
	 * @param editMemberMenu
	 *            The editMemberMenu to set
	 */
	public void setMenuString(String editMemberMenu) {
		this.editMemberMenu = editMemberMenu;
		// Relabelling the existing item lets a new label show without rebuilding the menu.
		if (editTag != null)
			editTag.setText(editMemberMenu);
	}

}
