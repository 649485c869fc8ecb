/*
 * Flips the selected objects horizontally or vertically, from optional object-menu items and from
 * items in the contextual popup menu. Each flip first offers the request to the
 * VisualTransformControls stored in the selected document editor. If that returns true, nothing
 * more is done; otherwise a FlipAction over the current selection is performed through the
 * document's action manager, and a LockedException is ignored. The editor supplies no panel. It is
 * hidden in marquee mode and whenever any selected object is not Flippable.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FlippableEditor extends Editor {
    public final boolean includeMenuItems;
    JMenuItem flipHorizontalItem;
    JMenuItem flipVerticalItem;
    SelectionModel selectionModel;
    DocumentManager docManager;
    /**
     * Any source other than flipVerticalItem triggers a horizontal flip.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == flipVerticalItem) {
                flipVertical();
            } else {
                flipHorizontal();
            }
        }
    };
    
    /**
     * Returns null when no document is open or nothing is stored under "visualTransformControls";
     * any other stored type would fail the cast.
     */
    private VisualTransformControls getVisualTransformControls() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return null;
        }
        return (VisualTransformControls)
            docEditor.get("visualTransformControls", null);
    }

    /**
     * A true result from the transform controls means they handled the flip, which skips the
     * FlipAction. The true flag passed to FlipAction here, against false in flipVertical, marks
     * the horizontal direction.
     */
    public void flipHorizontal() {
        VisualTransformControls vtc = getVisualTransformControls();
        if (vtc != null) {
            if (vtc.flipHorizontal()) {
                return;
            }       
        }
        try {
            FlipAction action = new FlipAction(
                docManager.getSelectedDocumentEditor(),
                selectionModel.getSelection(), true);
            
            docManager.getSelectedDocumentEditor().
            getActionManager().perform(action);
        } catch (LockedException le) {
        }    
    }
    public void flipVertical() {
        VisualTransformControls vtc = getVisualTransformControls();
        if (vtc != null) {
            if (vtc.flipVertical()) {
                return;
            }
        }
        try {
            FlipAction action = new FlipAction(
                docManager.getSelectedDocumentEditor(), 
                selectionModel.getSelection(), false);
            docManager.getSelectedDocumentEditor()
                .getActionManager().perform(action);
        } catch (LockedException le) {
        }        
    }
    
    /**
     * The object-menu items and their listener exist only when includeMenuItems is true;
     * updateObjectMenu checks that flag, so null items are never added.
     */
    public FlippableEditor(SelectionModel selectionModel,
        DocumentManager docManager, boolean includeMenuItems)
    {
        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        this.includeMenuItems = includeMenuItems;
        if (includeMenuItems) {
            flipHorizontalItem = new JMenuItem("Flip Horizontal");
            flipVerticalItem = new JMenuItem("Flip Vertical");
            flipHorizontalItem.addActionListener(actionListener);
            flipVerticalItem.addActionListener(actionListener);
        }
    }
    public void updateObjectMenu(JMenu objectMenu) {
        if (!shouldShow()) {
            return;
        }
        if (!includeMenuItems) {
            return;
        }
        
        // A separator is added only when the menu already has items, so the flip items never begin
        // with a divider.
        if (objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }

        objectMenu.add(flipHorizontalItem);
        objectMenu.add(flipVerticalItem);               

    }
    public void updatePanel() {
    }
    public JPanel getPanel() {
        return null;
    }
    /**
     * Marquee mode hides the editor only when the root frame is an ApplicationFrame with a canvas
     * panel. Apart from that, an empty selection shows it.
     */
    public boolean shouldShow() {
        if (docManager.getRootFrame() instanceof ApplicationFrame) {
            VisualCanvasPanel vcp = 
                ((ApplicationFrame) docManager.getRootFrame()).
                    getVisualCanvasPanel();
            if (vcp != null) {
                int mode = vcp.getMode();
                if (mode == VisualCanvasPanel.MARQUEE_MODE) {
                    return false;
                }
            }
        }
        
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (!acceptsObject(selection[i])) {
                return false;
            }
        }
        return true;
    }
    public boolean acceptsObject(Object obj) {
        return (obj instanceof Flippable);
    }
    /**
     * The objects targeted by the latest popup. updateContextualMenu sets it, and the popup
     * listener later reads it.
     */
    Object[] contextualArray = new Object[0];
    JMenuItem horizontalContextualItem;
    JMenuItem verticalContextualItem;
    /**
     * The popup items and their shared listener are made once and reused.
     */
    public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
        // objects the contextual menu items act on
        contextualArray = new Object[] {clickedObject};
        if (horizontalContextualItem == null) {
            horizontalContextualItem = new JMenuItem("Flip Horizontal");
            verticalContextualItem = new JMenuItem("Flip Vertical");
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    // The targets are passed to select before flipping, because the flip methods
                    // work on selectionModel.getSelection().
                    select(contextualArray, true);
                    if (src == horizontalContextualItem) {
                        flipHorizontal();
                    } else if (src == verticalContextualItem) {
                        flipVertical();
                    }
                }
            };
            horizontalContextualItem.addActionListener(actionListener);
            verticalContextualItem.addActionListener(actionListener);
        }
        boolean shouldShow;
        // If the clicked object is already selected, the whole selection becomes the target, and
        // the items appear when at least one selected object is Flippable. Otherwise only the
        // clicked object counts, and it must be Flippable and not a VisualCanvas.
        if (getSelectionModel().contains(contextualArray)) {
            contextualArray = getSelectionModel().getSelection();
            shouldShow = false;
            for (int i = 0; i < contextualArray.length; i++) {
                Object item = contextualArray[i];
                if (item instanceof Flippable) { 
                    shouldShow = true;
                }
            }
        } else {
            shouldShow = (clickedObject instanceof Flippable) && 
                            !(clickedObject instanceof VisualCanvas);
        }
        if (shouldShow) {
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }            
            // The items are enabled when at least one target is an unlocked VisualComponent. With
            // one locked and one unlocked component they stay enabled; targets that are not
            // VisualComponents never enable them.
            boolean enabled = false;
            for (int i = 0; i < contextualArray.length; i++) {
                if (contextualArray[i] instanceof VisualComponent) {
                    VisualComponent vc = (VisualComponent) contextualArray[i];
                    // a locked component cannot be flipped
                    if (!vc.isLocked()) {
                        enabled = true;
                    }
                }
            }
          
            horizontalContextualItem.setEnabled(enabled);
            verticalContextualItem.setEnabled(enabled);
            
            menu.add(horizontalContextualItem);  
                      
            menu.add(verticalContextualItem);    
        }                       
    }
}
