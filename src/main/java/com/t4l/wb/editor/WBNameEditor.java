/*
 * Restricts the generic name editor to boxes and to objects the superclass accepts that are not
 * canvases, images, animations, groups, shapes, text boxes or scroll panes, and adds a rename item
 * to context menus. The menu item is built once and reused. Each menu build records the clicked
 * object, so a later click on the item selects that object and starts renaming it.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.NameEditor;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBNameEditor extends NameEditor
{
    public WBNameEditor(SelectionModel selectionModel, DocumentManager docManager)
    {
        super(selectionModel, docManager);
    }

    public boolean acceptsObject(Object obj)
    {
        // Boxes are accepted before any rejection is tested, so a box is named even if it is also
        // an instance of one of the refused types below.
        if (obj instanceof VisualBox)
            return true;
        if (obj instanceof VisualCanvas)
            return false;
        if (obj instanceof VisualImage)
            return false;
        if (obj instanceof VisualAnimation)
            return false;
        if (obj instanceof VisualGroup)
            return false;
        if (obj instanceof VisualShape)
            return false;
        if (obj instanceof VisualTextBox)
            return false;
        if (obj instanceof VisualScrollPane)
            return false;
        return super.acceptsObject(obj);
    }

    /*
     * The contextual name item acts on the most recently clicked object, so
     * the target is updated each time the menu is built
     */
    JMenuItem nameContextualItem;
    Object[] contextualArray = new Object[0];
    public void updateContextualMenu(JPopupMenu menu, Object clickedObject)
    {
        // Replaced on every menu build; the listener reads this field when clicked, not when
        // created, so it acts on the latest clicked object.
        contextualArray = new Object[] { clickedObject };
        // Created lazily on first use with the superclass's menu string; later calls only change
        // its enabled state and add it again.
        if (nameContextualItem == null)
        {
            nameContextualItem = makeMenuItem(getMenuString(), null, true);
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    Object source = e.getSource();
                    // The clicked object becomes the selection first, so changeName works on it.
                    select(contextualArray, true);
                    if (source == nameContextualItem)
                        changeName();
                }
            };
            nameContextualItem.addActionListener(actionListener);
        }
        if (acceptsObject(clickedObject))
        {
            // The cast relies on every accepted object being a VisualComponent.
            boolean isLocked = ((VisualComponent) clickedObject).isLocked();
            nameContextualItem.setEnabled(!isLocked); // false if selected item
                                                      // is locked
            if (menu.getComponentCount() > 0)
                menu.addSeparator();
            menu.add(nameContextualItem);
        }
    }
}
