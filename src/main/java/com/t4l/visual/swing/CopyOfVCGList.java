/*
 * A Swing list that shows the children of one VisualCanvasGroup as scaled thumbnails with their
 * names beneath, and turns renaming, deleting and drag reordering into actions performed by the
 * frame's ActionManager. The constructor registers a listener on that manager, and whenever an
 * action reports changed nodes, each one is walked up to its ancestor directly under parentGroup
 * so that cell is repainted. All cells share one ThumbnailComponent: the renderer resets its node
 * and flags for each cell, and painting records lastTextOffset, which getNameFieldBounds later
 * reads. Groups are meant to be switched through setVisualCanvasGroup, which raises adjustingGroup
 * so setVector neither warns nor throws.
 */
package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ListUI;

/**
* This is the list used to show the children of a VisualCanvasGroup.
* This is a special JList that will show thumbnails and support
* rearranging the group using drag and drop.
*/
public class CopyOfVCGList extends VisualList {
    /**
     * Supplies the document editor, action manager, editing panel and selection model delegate
     * used by the list.
     */
    ApplicationFrame frame;
    /**
     * When false, delete returns at once and nothing is removed.
     */
    protected boolean deletable = true;
    /**
     * Emptied and refilled by showPopup on every request, so it only holds items for the node last
     * clicked.
     */
    protected JPopupMenu popup = new JPopupMenu();
    /**
     * Shared by every cell; it also carries lastTextOffset, which getNameFieldBounds reads back.
     */
    private ThumbnailComponent rendererComponent; //the component returned by getListCellRendererComponent

  

    /**
     * The group whose child vector is listed; the action listener compares node parents to it, and
     * painting uses its size for empty child groups.
     */
    VisualCanvasGroup parentGroup;

    /**
     * Margins around each thumbnail inside its cell; painting translates by left and top and
     * subtracts left plus right from the cell width.
     */
    Insets pad = new Insets(10, 10, 10, 10);

    /**
     * constructed stays false until the last steps, so setVector's group check is skipped for any
     * call made before then; the listener is registered last so later actions repaint affected
     * cells.
     */
    public CopyOfVCGList(ApplicationFrame appFrame, VisualCanvasGroup theGroup) {
        super(theGroup.getChildVector(), appFrame.getSelectionModelDelegate());
        frame = appFrame;
        popup.setInvoker(this);
        parentGroup = theGroup;
        setCellRenderer(new ThumbnailRender());
        adjustingGroup = 0;
        constructed = true;
        setDragEnabled(true);
        appFrame.getActionManager().addActionListener(actionListener);
    }

    private int adjustingGroup = 0;
    private boolean constructed;

    private static String ERROR_TEXT =
            "The vector of this list should be changed with the setVector() method." +
                    "  Instead the entire VisualCanvasGroup needs to be changed, using the setVisualCanvasGroup() method.";

    /**
     * Outside setVisualCanvasGroup and after construction, a non-empty vector makes parentGroup
     * the parent of its first node and prints a warning; an empty vector leaves no parent to
     * derive, so it throws instead.
     */
    public void setVector(WatchableVector vector) {
        if (adjustingGroup == 0 && constructed) {
            if (vector.size() > 0) {
                VectorSelectableNode n = (VectorSelectableNode) vector.get(0);
                parentGroup = (VisualCanvasGroup) n.getParent();
                System.err.println("Warning: " + ERROR_TEXT);
            } else {
                throw new RuntimeException(ERROR_TEXT);
            }
        }

        super.setVector(vector);
    }

    /**
     * parentGroup is set before setVector runs, and the counter is nonzero during the call, so
     * setVector takes the vector without the warning or exception.
     */
    public void setVisualCanvasGroup(VisualCanvasGroup group) {
        adjustingGroup++;
        parentGroup = group;
        setVector(group.getChildVector());
        adjustingGroup--;
    }

    //when an action occurs repaint cells to reflect new 
    //visual changes
    ActionListener actionListener = new ActionListener() {
        // Only events whose source is an Action are handled; others are ignored.
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src instanceof Action) {
                Action action = (Action) src;
                Object[] obj = action.getChangedObjects();
                // Changed objects that are not VectorSelectableNodes are skipped.
                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VectorSelectableNode) {
                        VectorSelectableNode n = (VectorSelectableNode) obj[i];
                        // Climbs from a changed node to its ancestor whose parent is parentGroup;
                        // for example, a canvas edited inside a child group resolves to that child
                        // group, whose cell is repainted. Nodes outside this group end at null and
                        // cause no repaint.
                        while (n != null && n.getParent() != parentGroup) {
                            n = (VectorSelectableNode) n.getParent();
                        }
                        if (n != null) {
                            repaintCell(parentGroup.getIndex(n));
                        }
                    }
                }
                return;
            }
        }
    };


    class ThumbnailRender implements ListCellRenderer {
        Icon emptyIcon = new EmptyIcon(1, 1);

        public ThumbnailRender() {
            rendererComponent = new ThumbnailComponent(CopyOfVCGList.this);
        }

        /**
         * Each call reconfigures the one shared component for this cell; setObject's 5x5 preferred
         * size is replaced here by 20x20.
         */
        public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean hasFocus) {
            VectorSelectableNode n = (VectorSelectableNode) obj;
            rendererComponent.setObject(n);
            rendererComponent.setSelected(isSelected);
            rendererComponent.setFocused(hasFocus);
            rendererComponent.setPreferredSize(new Dimension(20, 20));
            return rendererComponent;
        }
    }

    /**
     * Copies the values into the existing pad so painting, which reads owner.pad directly, sees
     * them; the caller's Insets object is not kept.
     */
    public void setThumbnailInsets(Insets insets) {
        pad.left = insets.left;
        pad.right = insets.right;
        pad.top = insets.top;
        pad.bottom = insets.bottom;
    }

    /**
     * Returns a copy of the current thumbnail Insets
     */
    public Insets getThumbnailInsets() {
        // Insets takes its arguments in top, left, bottom, right order.
        return new Insets(pad.top, pad.left, pad.bottom, pad.right);
    }

    /**
     * Paints one cell: the thumbnail, an outline or focus ring, the truncated name below it, and
     * optional decorations and drag shading.
     */
    static class ThumbnailComponent extends JComponent {
        
        /**
         * Stays -1 until a cell is painted with a positive thumbnail size; afterwards it holds the
         * y of the name text from the top of that cell.
         */
        int lastTextOffset;
        VectorSelectableNode n;
        boolean selected;
        boolean focused;
        Dimension d;
        Color selectedColor;
        SimpleTextBox stb;
        final CopyOfVCGList owner;

        public ThumbnailComponent(CopyOfVCGList list) {
            owner = list;
            lastTextOffset = -1;
            selected = false;
            focused = false;
            d = new Dimension();

            // Falls back to white when the system highlight color is unavailable.
            selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
            stb = new SimpleTextBox("Default", 11, "Text", Color.black, true);
            setBackground(UIManager.getColor("Panel.background"));
            setOpaque(true);
        }

        public void setObject(VectorSelectableNode node) {
            n = node;
            setPreferredSize(new Dimension(5, 5));
        }

        public void setSelected(boolean value) {
            selected = value;
        }

        public void setFocused(boolean value) {
            focused = value;
        }

        /**
         * Leaves the cell blank apart from its background when no node has been set.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (n == null) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            // From here until the later translations, coordinates are relative to the thumbnail's
            // top-left corner.
            g2.translate(owner.pad.left, owner.pad.top);

            int objWidth, objHeight;
            if (n instanceof VisualCanvas) {
                objWidth = ((VisualCanvas) n).getWidth();
                objHeight = ((VisualCanvas) n).getHeight();
            } else {
                //the current object should be a VisualCanvasGroup
                VisualCanvasGroup group = (VisualCanvasGroup) n;
                if (group.getCanvasCount() == 0) {
                    //use the size of the parent VisualCanvasGroup
                    objWidth = owner.parentGroup.getWidth();
                    objHeight = owner.parentGroup.getHeight();
                } else {
                    //use the size of the first grandchild
                    objWidth = ((VisualCanvasGroup) n).getCanvas(0).getWidth();
                    objHeight = ((VisualCanvasGroup) n).getCanvas(0).getHeight();
                }
            }
            //to_do: Make the ThumbnailComponent translucent, if possible.
            d.width = getWidth() - owner.pad.left - owner.pad.right;
            // Height keeps the node's aspect ratio: a 120-wide cell with 10 padding on each side
            // gives width 100; a 400x300 canvas gives proportion 0.25, so height is (int)(75 + 1)
            // = 76.
            float widthProportion = (float) d.width / (float) objWidth;
            d.height = (int) ((float) (widthProportion * objHeight) + 1);
            
            // When the cell is too narrow for a thumbnail, only the padding translation is undone
            // and nothing else is drawn.
            if (d.width > 0 && d.height > 0) {
                BufferedImage bi = null;
                if (n instanceof VisualCanvas) {
                    bi = ((VisualCanvas) n).getThumbnail(null, d, false);
                } else if (n instanceof VisualCanvasGroup) {
                    //use the first grandchild's thumbnail for the group
                    if (((VisualCanvasGroup) n).getCanvasCount() > 0) {
                        bi = ((VisualCanvasGroup) n).getCanvas(0).getThumbnail(null, d, false);
                    } else {
                        bi = owner.createEmptyGroupThumbnail(new Dimension(d.width, d.height));
                    }
                } else {
                    throw new RuntimeException("Unexpected object type: " + n.getClass().getName());
                }
                // Unselected cells get a faint two-stroke shadow outline; selected cells get a
                // focus ring instead.
                if (!selected) {                    
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);                  
                    g2.setColor(new Color(0, 0, 0, 20));                    
                    g2.setStroke(new BasicStroke(2));
                    g2.draw(new RoundRectangle2D.Float(-1 - 1, -1, (float) d.width + 3 , (float) d.height + 2, 3, 3));
                    g2.setColor(new Color(0, 0, 0, 30));                    
                    g2.setStroke(new BasicStroke(1));                    
                    g2.draw(new RoundRectangle2D.Float(-1, 0, (float) d.width +1 , (float) d.height + 0, 3, 3));
                } else {
                    //paint the focus outline
                    MiscAWT.paintFocus(g2, new RoundRectangle2D.Float(-1, 0, d.width + 1, d.height + 0, 3, 3));
                }
                // Scales so the image fills exactly d.width by d.height even if the thumbnail
                // returned has another size, then undoes the scale before drawing text.
                float scaleX = (float) d.width / (float) bi.getWidth();
                float scaleY = (float) d.height / (float) bi.getHeight();
                g2.scale(scaleX, scaleY);
                g2.setRenderingHints(VisualCanvas.qualityHints);
                g2.drawImage(bi, 0, 0, null);
                g2.scale(1f / scaleX, 1f / scaleY);

                // The image goes back through checkinImage, matching checkoutImage in
                // createEmptyGroupThumbnail, and the reference is cleared so it is not drawn
                // again.
                ImageUtilities.checkinImage(bi);
                bi = null;
                // Only the x translation is undone, so the name's y coordinates stay relative to
                // the thumbnail's top.
                g2.translate(-owner.pad.left, 0);
                String text = n.getName();
                // An empty name is replaced by one space so the text box still has a line to
                // measure and draw.
                if (text.length() == 0) {
                    text = " ";
                }
                stb.setText(text);
                float height = stb.getHeight(g2, getWidth());
                float width = stb.getWidth(g2);
                // Shortens the name until it fits within the cell width minus 3; for example,
                // "Blue Sky Photo" becomes "Blue Sky...", then "Blue...", "Blu...", "Bl..." and
                // finally "...", where the loop stops even if that is still too wide.
                while (width >= getWidth() - 3 && !text.equals("...")) {
                    //text is too long
                    if (text.indexOf(' ') != -1) {
                        text = text.substring(0, text.lastIndexOf(' ')) + "...";
                    } else if (text.length() > 5) {
                        text = text.substring(0, text.length() - 4) + "...";
                    } else {
                        text = "...";
                    }
                    stb.setText(text);
                    width = stb.getWidth(g2);
                }                
                // Name top measured from the cell's top edge: thumbnail height, a 3 pixel gap, and
                // the top padding.
                lastTextOffset = d.height + 3 + owner.pad.top;
                // Centered across the full cell width, since the x origin is now the cell's left
                // edge.
                stb.bounds = new Rectangle2D.Float(getWidth() / 2 - width / 2f, d.height + 3, width, height);
                stb.setHorizontalAlignment(0.5f);
                stb.setVerticalAlignment(0.0f);
                stb.draw(g2, false, false);

                // Only for a non-opaque component, which needs setOpaque(false) after
                // construction: DstOver paints a rounded highlight behind the text already drawn.
                if(!isOpaque()){
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Shape textBackground = new RoundRectangle2D.Float((float)stb.bounds.getX()-3, (float)stb.bounds.getY()-3,
                            (float)stb.bounds.getWidth()+6, (float)stb.bounds.getHeight()+6,
                            8, 8);
                    g2.setComposite(AlphaComposite.DstOver);
                    g2.setColor(new Color(0,0,0,50));
                    g2.draw(textBackground);
                    g2.setColor(SystemColor.textHighlight);
                    g2.fill(textBackground);
                    g2.setComposite(AlphaComposite.SrcOver);
                }

                // After this the origin is the cell's top-left, so thumbnailBounds includes the
                // padding offsets.
                g2.translate(0, -owner.pad.top);
                Rectangle thumbnailBounds = new Rectangle(owner.pad.left, owner.pad.top, d.width, d.height);
                owner.paintDecorations(g2, this, n, thumbnailBounds, stb.bounds);
                
                // While a drag has a valid drop position, cells holding dragged nodes are washed
                // out with translucent white.
                if (isOpaque()) {
                    if (owner.isDraggingNow()) {
                        if (owner.getIndicatedPosition() != -1) {
                            Object[] draggedObjects = owner.getDraggingObjects();
                            for (int i = 0; i < draggedObjects.length; i++) {
                                if (n == draggedObjects[i]) {
                                    g2.setColor(new Color(255, 255, 255, 200));
                                    g2.fillRect(0, 0, getWidth(), getHeight());
                                }
                            }
                        }
                    }
                }                

            } else {
                g2.translate(-owner.pad.left, -owner.pad.top);
            }
        }
    };

    /**
     * Returns a placeholder image to be drawn when the current VisualCanvasGroup element is empty
     */
    protected BufferedImage createEmptyGroupThumbnail(Dimension d) {
        // The text box is created on first use and reused for every later empty group.
        if (emptyGroupText == null) {
            emptyGroupText = new SimpleTextBox("Default", 12, "Empty group.", Color.white, true);
            emptyGroupText.setHorizontalAlignment(0.5f);
            emptyGroupText.setVerticalAlignment(0.5f);
        }
        // A black image the size of the thumbnail with the centered label inset 3 pixels on each
        // side; the caller hands it back with checkinImage.
        BufferedImage bi = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, d.width, d.height);
        emptyGroupText.bounds = new Rectangle(3, 3, d.width - 6, d.height - 6);
        emptyGroupText.draw(g, false, false);
        g.dispose();
        return bi;
    }
    private SimpleTextBox emptyGroupText;

    /**
     * Hook for subclasses to paint extra decorations on a cell.
     * thumbnailBounds is in the coordinate space of g
     */
    protected void paintDecorations(Graphics2D g, JComponent c, Object obj, Rectangle thumbnailBounds, Rectangle2D textBounds) {
    }

    /**
     * Returns the bounds of the name field for the cell at the specified index.
     */
    public Rectangle getNameFieldBounds(int index) {
        // Until some cell has been painted, the superclass decides; afterwards the cell bounds are
        // moved down by the offset of whichever cell was painted last and given a fixed height of
        // 18.
        if (rendererComponent.lastTextOffset < 0) {
            return super.getNameFieldBounds(index);
        } else {
            ListUI ui = this.getUI();
            Rectangle r = ui.getCellBounds(this, index, index);
            r.y += rendererComponent.lastTextOffset;
            r.height = 18;
            return r;
        }
    }

    //matches the font used by the SimpleTextBox that draws the names
    Font nameFieldFont = new Font("Default", Font.PLAIN, 11);

    /**
     * Returns the font of the name field
     */
    public Font getNameFieldFont(int index) {
        // Plain, size 11, the same size as the text box that paints the names.
        return nameFieldFont;
    }

    /**
     * Sets the name of the node at the specified index
     */
    public void setName(String newName, int index) {
        // The rename is done only when both an editor and an action manager exist; a
        // LockedException is printed and the name stays unchanged.
        DocumentEditor docEditor = frame.getDocumentEditor();
        ActionManager actionManager = frame.getActionManager();
        if (docEditor != null && actionManager != null) {
            try {
                Object obj = getModel().getElementAt(index);
                SetNameAction action = new SetNameAction(docEditor, new Object[]{obj}, newName, null);
                actionManager.perform(action);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDeletable(boolean value) {
        deletable = value;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void delete(int[] indices) {
        if (!isDeletable()) {
            return;
        }
        // Nodes are collected before anything is removed, so every index is resolved against the
        // unchanged vector.
        Object[] obj = new Object[indices.length];
        WatchableVector vector = getVector();
        for (int i = 0; i < indices.length; i++) {
            obj[i] = vector.get(indices[i]);
        }
        // Deletion runs only when both editor and manager exist; a LockedException is printed and
        // nothing is removed.
        DocumentEditor docEditor = frame.getDocumentEditor();
        ActionManager actionManager = frame.getActionManager();
        if (docEditor != null && actionManager != null) {
            try {
                RemoveAction removeAction = new RemoveAction(actionManager.getDocumentEditor(), obj);
                actionManager.perform(removeAction);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    public void drop(Object[] draggedObjects, int insertionIndex) {
        // Reordering is applied as a ChangeOrderAction at insertionIndex, under the same editor
        // and manager check and LockedException handling as the other edits.
        DocumentEditor docEditor = frame.getDocumentEditor();
        ActionManager actionManager = frame.getActionManager();
        if (docEditor != null && actionManager != null) {
            try {
                ChangeOrderAction changeOrderAction =
                        new ChangeOrderAction(frame, 4, draggedObjects, insertionIndex);
                actionManager.perform(changeOrderAction);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every object editor that accepts the node may add items; when none adds any, or the event is
     * null, nothing is shown and false is returned.
     */
    public boolean showPopup(MouseEvent e, int index) {
        EditingPanel panel = frame.getEditingPanel();
        if (e != null) {
            popup.removeAll();
            Editor[] editors = panel.getObjectEditors();
            Object obj = getVector().get(index);
            for (int i = 0; i < editors.length; i++) {
                if (editors[i].acceptsObject(obj)) {
                    editors[i].updateContextualMenu(popup, obj);
                }
            }
            if (popup.getComponentCount() == 0) {
                return false;
            }
            Point p = e.getPoint();
            popup.show(this, p.x, p.y);
            return true;
        }
        return false;
    }
}
