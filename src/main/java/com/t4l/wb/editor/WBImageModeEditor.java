/*
 * Adds an appearance item to the object menu and to the contextual popup menu for images, shapes
 * and groups but not boxes. Each item is enabled only when its target is an unlocked
 * VisualComponent, and both items fire the inherited showDialoglListener.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ImageModeEditor;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.wb.resources.Messages;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBImageModeEditor extends ImageModeEditor
{
	String EDIT_BUTTON = Messages.getString("imageModeEditorEdit");
	String APPEARANCE = Messages.getString("imageModeEditorAppearanceLabel");

	JMenuItem appearanceItem;
	JMenuItem contextualAppearanceItem;
	
	Object[] contextualArray = new Object[0];
	
	public WBImageModeEditor(SelectionModel selectionModel, DocumentManager docManager)
	{
		super(selectionModel, docManager);
		appearanceItem = this.makeMenuItem(APPEARANCE, null, true);
		contextualAppearanceItem = this.makeMenuItem(APPEARANCE, null, true);
		
		
		appearanceItem.addActionListener(showDialoglListener);
		contextualAppearanceItem.addActionListener(showDialoglListener);
	}
	
	/**
	 * Looks only at the leading selection, not at the rest of the selected objects.
	 */
	public boolean shouldShow()
	{
		Object selectedObject = getLeadingSelection();
		return acceptsObject(selectedObject);
	}

	/**
	 * VisualBox is tested before VisualShape, so a VisualBox that is also a VisualShape is
	 * rejected. Null and any other type give false.
	 */
	public boolean acceptsObject(Object newObject)
	{
		if (newObject instanceof VisualImage)
		{
			return true;
		}
		else if (newObject instanceof VisualBox)
		{
			return false;
		}
		else if (newObject instanceof VisualShape)
		{
			return true;
		}
		else if (newObject instanceof VisualGroup)
		{
			return true;
		}
		else return false;
	}
		
	public void updateObjectMenu(JMenu objectMenu)
	{
		// A separator is added only when the menu already has items. Locked defaults to true, so a
		// null or non-VisualComponent leading selection leaves the item disabled.
		if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
		Object leadingObject = getLeadingSelection();
		boolean leadingLocked = true;
		if (leadingObject instanceof VisualComponent) leadingLocked = ((VisualComponent)leadingObject).isLocked();

		appearanceItem.setEnabled(!leadingLocked);
		objectMenu.add(appearanceItem);
	}

	public void updateContextualMenu(JPopupMenu contextual, Object contextualObject)
	{
		// Replaced on each call with a one-element array holding the clicked object, which may be
		// null.
		contextualArray = new Object[] { contextualObject };
		boolean leadingLocked = true;
		if (contextualObject instanceof VisualComponent) leadingLocked = ((VisualComponent)contextualObject).isLocked();
		contextualAppearanceItem.setEnabled(!leadingLocked);
		if (contextual.getComponentCount() > 0) contextual.addSeparator();
		contextual.add(contextualAppearanceItem);
	}
}
