/*
 * Lets the user rename a VisualCanvas through the inherited NameEditor dialog, offered only when
 * the leading selection is a canvas. updateContextualMenu builds one reusable menu item on first
 * use. Its listener selects the most recently clicked object before calling changeName, so the
 * rename applies to what was right-clicked.
 */
package com.t4l.wb.editor;

import com.t4l.editor.NameEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Name editor for the visual canvas.
 *
 **/
public class WBCanvasNameEditor extends NameEditor {
	/**
	 * Resolved once per instance at construction.
	 */
	String DIALOG_MSG = Messages.getString("canvasNameEditorTitleLabel");
	String DIALOG_TITLE = Messages.getString("canvasNameEditorDialogTitle");
	String editMemberMenu = Messages.getString("canvasNameEditorMenuItem");
	WebBlenderFrame frame;

	JMenuItem nameContextualItem;
	
	public WBCanvasNameEditor(WebBlenderFrame frame){
		super(frame.getSelectionModel(),frame.getDocumentManager());
		this.frame = frame;
		setDialogMessage(DIALOG_MSG);
		setDialogTitle(DIALOG_TITLE);
		// The main menu string gets an ellipsis; the context item uses the plain string.
		setMenuString(editMemberMenu+"...");
	}
		
	public boolean shouldShow(){
		Object obj = getLeadingSelection();
		if(obj instanceof VisualCanvas)return true;
		return false;
	}
	/**
	 * Replaced on every menu update and read when the item fires, so it always holds the object of
	 * the latest right-click.
	 */
	Object[] contextualArray = new Object[]{};
	/**
	 * The item is disabled when the canvas is locked or the panel is in playback mode. A separator
	 * is added only if the menu already has entries. For a click on anything other than a canvas,
	 * the menu is left unchanged, though contextualArray is still replaced.
	 */
	public void updateContextualMenu(JPopupMenu menu,Object clickedObject){
		contextualArray = new Object[] {clickedObject};
		if(nameContextualItem == null){
			nameContextualItem = makeMenuItem(editMemberMenu,null,true);
			ActionListener actionListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					Object src = e.getSource();
					select(contextualArray,true);
					if(src == nameContextualItem) changeName();
				}
			};
			nameContextualItem.addActionListener(actionListener);
		}
		if(clickedObject instanceof VisualCanvas){
			boolean locked = ((VisualCanvas)clickedObject).isLocked();

			nameContextualItem.setEnabled(!locked);
			

			if(menu.getComponentCount() > 0) menu.addSeparator();
			
			boolean playbackMode = frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE;
			if (playbackMode) {
				nameContextualItem.setEnabled(false);
			}
			menu.add(nameContextualItem);
		}
	}

	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualCanvas)return true;
		return false;
	}
}
