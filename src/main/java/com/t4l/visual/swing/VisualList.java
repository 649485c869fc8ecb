package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.VectorList;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Nameable;
import com.t4l.util.WatchableVector;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * A list that keeps its selection in sync with a SelectionModel.
 * Selected objects that are not in the list can be traced up to
 * their nearest parent that is in the list.
 */
public abstract class VisualList extends VectorList {

    SelectionModel selectionModel;

    boolean traceBack = true;

    private int adjusting = 0;

    private boolean editingName = true;

    ChangeListener changeListener = new ChangeListener(){
        public void stateChanged(ChangeEvent e)
        {
            syncListToModel();
        }
    };

    /** Keeps track of the currently selected items. */
    private TreeSet selectedRows = new TreeSet();

    /**
     * Updates the list's selection model based on the DocumentEditor
     * selection model.
     */
    private void syncListToModel() {
        // Re-entry guard. While this class is itself pushing a selection into either model, the
        // change echoing back must not rebuild the list selection.
        if (adjusting > 0) return;

        // Rebuilt from scratch on every model change, so rows of objects no longer selected drop
        // out.
        selectedRows.clear();

        // We allow traceing back by finding a selected item's first
        // parent.  If someone selects a point on a polygon, we want
        // to show them the polygon selected.

        // First find the indices of the parents of the selected
        // objects.  As there may be duplicates, we use a tree to make
        // sure there are no duplicates.
        // Then change the selectedIndices on the list to match this tree.

        Object lead = selectionModel.getLeadingSelection();
        Object[] selected = selectionModel.getSelection();
        int leadingRow = -1;
        for (int i=0;i<selected.length;i++) {
            Object obj = selected[i];
            int index = indexOf(obj);
            // Walks up parents until an ancestor is in the list. Every selected object reached
            // here must be a VectorSelectableNode, or the cast fails; a null parent ends the walk
            // with index -1 and the object is skipped.
            while (traceBack && index == -1 && obj != null)
            {
                obj = ((VectorSelectableNode)obj).getParent();
                index = indexOf(obj);
            }
            if (index == -1) continue;

            // The lead row is taken from the original selected object, so when several objects map
            // to the same parent row, only the one that is the model's lead sets it.
            if (lead == selected[i]) leadingRow = index;

            // The TreeSet removes duplicate rows and keeps them ascending. For example, two points
            // of the same polygon both map to the polygon's row, which is added once.
            Integer indexObj = new Integer(index);
            if (!selectedRows.contains(indexObj))
                selectedRows.add(indexObj);
        }

        // Raised before touching the list's selection model, so the ListSelectionListener ignores
        // the events fired by clearSelection and addSelectionInterval and does not write them back
        // to the document model.
        adjusting++;
        try {
            ListSelectionModel lsm = getSelectionModel();
            // First, tell the list to enter adjusting mode
            lsm.setValueIsAdjusting(true);

            // Then clear all its selections.
            lsm.clearSelection();
            Iterator i = selectedRows.iterator();
            while (i.hasNext())
            {
                int row = ((Integer)i.next()).intValue();
                lsm.addSelectionInterval(row, row);
            }

            // Set after all intervals are added, because each addSelectionInterval moves the lead
            // to the row just added.
            if (leadingRow != -1) lsm.setLeadSelectionIndex(leadingRow);

            // Then tell it to leave adjusting mode.
            lsm.setValueIsAdjusting(false);
        }
        finally
        {
            adjusting--;
        }
    }

    /**
     * If this is true, list selection changes are not pushed to the
     * model until the mouse is released.
     */
    boolean suspendModelChangesUntilReleased
        = true;

    /** If the mouse button is currently depressed */
    boolean mouseIsDown = false;

    /**
     * A selection listener on the list's selection model.
     */
    ListSelectionListener listSelectionListener = new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e)
        {
            if (adjusting > 0)
                return;

            // During a mouse drag, the document model is not updated on every intermediate list
            // change; mouseReleased pushes the final selection once.
            if (!suspendModelChangesUntilReleased || !mouseIsDown)
                syncModelToList();
        }
    };

    /** Update the DocumentEditor selection-model from the list selection model */
    final void syncModelToList()
    {
        ListModel model = getModel();
        int[] indices = getSelectedIndices();
        Object[] selected = new Object[indices.length];
        for (int i=0;i<selected.length;i++)
            selected[i] = model.getElementAt(indices[i]);

        ListSelectionModel lsm = getSelectionModel();

        // Guards against syncListToModel running from the model's change event and rewriting the
        // list selection while it is being read.
        adjusting++;
        try {
            selectionModel.setSelection(selected);

            int l = lsm.getLeadSelectionIndex();
            // The lead index can be left over from a longer list, so it is checked against the
            // current vector size before use.
            if (l != -1 && l < getVector().size())
                selectionModel.setLeadingSelection(model.getElementAt(l));
        }
        finally
        {
            adjusting--;
        }
    }


    /**
       * The in-place name editor.
       */
    protected JTextField field = new JTextField();
    MouseListener mouseListener;
    private static final String EDITING_INDEX =
            "EDITING_INDEX";

    FocusListener fieldFocusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            // we don't do anything when we get focus
        }
        public void focusLost(FocusEvent e) {
            // when we lose focus we save the name
            saveName();
        }
    };


    /**
     * Hides the name field without saving its text.
     */
    final void abortName()
    {
        field.setVisible(false);
    }

    /**
     * Renames the edited item with the text of the name field, then
     * hides the field.
     */
    final void saveName()
    {
        // Both focusLost and Enter call this. The visibility check makes the second call do
        // nothing, so one edit never renames twice.
        if (!field.isVisible())
            return;

        // No index recorded yet means nothing is being edited; the field is just hidden.
        if (field.getClientProperty(EDITING_INDEX) == null)
        {
            field.setVisible(false);
            return;
        }

        int editing =  ((Integer)field.getClientProperty(EDITING_INDEX)).intValue();
        // The field is hidden even when setName throws, so a failed rename does not leave the
        // editor showing.
        try {
            setName(field.getText(), editing);
        }
        finally
        {
            field.setVisible(false);
        }
    }

    public abstract void setName(String name, int index);

    public VisualList(WatchableVector watchable, SelectionModel selectionModel,
                      boolean inverted)
    {
        super(watchable, inverted);
        this.selectionModel = selectionModel;
        initializeVisualList(selectionModel);
    }

    public VisualList(WatchableVector watchable, SelectionModel selectionModel) {
        super(watchable);
        this.selectionModel = selectionModel;
        initializeVisualList(selectionModel);
    }

    private boolean addedOurMouseListenerYet = false;

    /**
     * The shared internal listener is created once and registered only on the first call, ahead of
     * any caller's listener, so it runs first and can consume popup and double-click events.
     */
    public void addMouseListener(MouseListener l) {
        if (mouseListener == null) {
            mouseListener = new MouseAdapter() {
                boolean showedContextualMenu;

                public void mousePressed(MouseEvent e) {
                    VisualList.this.mouseIsDown = true;
                    showedContextualMenu = false;

                    // On Mac the popup is checked on press; on other platforms it is checked in
                    // mouseClicked. The flag keeps the same gesture from also starting an edit or
                    // changing the lead.
                    if (OSTricks.usingMac) {
                        if (VisualCanvasPanel.isPopupTrigger(e)) {
                            int index = locationToIndex(e.getPoint());
                            if (showPopup(e, index))
                            {
                                e.consume();
                                showedContextualMenu = true;
                            }
                        }
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    VisualList.this.mouseIsDown = false;
                    if (suspendModelChangesUntilReleased)
                        syncModelToList();
                }

                /**
                 * Shows the popup on a popup trigger, starts editing the
                 * name on a double click, and otherwise makes the clicked
                 * item the leading selection if it isn't already.
                 */
                public void mouseClicked(MouseEvent e) {
                    if (!OSTricks.usingMac && VisualCanvasPanel.isPopupTrigger(e)) {
                        int index = locationToIndex(e.getPoint());
                        if (showPopup(e, index)) {
                            e.consume();
                        }
                    } else if (!showedContextualMenu && e.getClickCount() >= 2 &&
                            isEditingNameSupported()) {
                        int index = locationToIndex(e.getPoint());
                        // A click below the last row gives -1, or no valid row, so no editor is
                        // shown.
                        if (index < 0)
                            return;
                        Rectangle r = getNameFieldBounds(index);

                        if (r == null)
                            return;

                        field.setBounds(r);
                        field.setVisible(true);

                        // We can't use the list's renderer, because it
                        // won't give us a Nameable or something with a
                        // name, it will give us a JLabel or something
                        // else.  Therefore, *we* need to do the
                        // renderer's job: convert the list value
                        // into text.
                        String s = ((Nameable)getModel().getElementAt(index)).getName();
                        field.setText(s);
                        field.setSelectionStart(0);
                        field.setSelectionEnd(s.length());
                        field.setFont(getNameFieldFont(index));
                        field.requestFocus();
                        field.grabFocus();
                        // The index is stored after the text and focus are set up. saveName reads
                        // it to know which row to rename.
                        field.putClientProperty(EDITING_INDEX, new Integer(index));
                        e.consume();
                    } else if (!showedContextualMenu) {
                        int index = locationToIndex(e.getPoint());
                        if (index == -1)
                            return;

                        // Reads the backing vector rather than the ListModel. This assumes both
                        // use the same index order.
                        Object obj = getVector().get(index);
                        if (obj != selectionModel.getLeadingSelection())
                            selectionModel.setLeadingSelection(obj);
                    }
                }
            };
        }
        if (!addedOurMouseListenerYet) {
            addedOurMouseListenerYet = true;
            super.addMouseListener(mouseListener);
        }
        super.addMouseListener(l);
    }

    private void initializeVisualList(SelectionModel selectionModel)
    {
        // outgoing mapping
        addListSelectionListener(listSelectionListener);

        // incoming mapping
        selectionModel.addChangeListener(changeListener);

        // name-field hooks
        field.addFocusListener(fieldFocusListener);
        field.setHorizontalAlignment(SwingConstants.CENTER);
        field.addKeyListener(fieldKeyListener);
        // The name field is a child of the list itself, so its bounds from getNameFieldBounds are
        // in list coordinates.
        add(field);

        // make sure we're using model data
        syncListToModel();
    }

    public boolean isEditingNameSupported() {
        return editingName;
    }

    public void setEditingNameSupported(boolean b) {
        this.editingName = b;
    }

    public void setTraceBackSelection(boolean b) {
        this.traceBack = b;
    }

    public boolean isTraceBackSelection() {
        return traceBack;
    }

    KeyListener fieldKeyListener = new KeyListener()
    {
        /**
         * Enter saves the name, Escape aborts editing.
         */
        public void keyPressed(KeyEvent e)
        {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                saveName();
                e.consume();
                break;
            case KeyEvent.VK_ESCAPE:
                abortName();
                e.consume();
                break;
            case KeyEvent.VK_TAB:
                e.consume();
                break;
            }
        }

        public void keyReleased(KeyEvent e)
        {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_TAB:
                e.consume();
                break;
            }
        }

        public void keyTyped(KeyEvent e)
        {
        }
    };

    /**
     * This is the font to use for the name-field (double clicking over
     * the list).  This needs to return the font the item in question
     * uses.
     *
     * @param index The index the field is trying to edit
     */
    public Font getNameFieldFont(int index)
    {
        return new Font("Default", Font.PLAIN, 12);
    }

    public int getIndicatedPosition()
    {
        return indicatedPosition;
    }

    /**
     * This is the "context-click" popup mechanism. If your list wants to use
     * this functionality, it should implement this method.
     * <p>
     * To make it easier, generally your code should look like this:
     * <font face="courier">
     * <pre>
     * if (clickOnMe)
     * {
     *     if (myPopup.isVisible()) return; // prevent recursive events
     *     myPopup.show(this, e.getX(), e.getY());
     * }
     * </pre>
     * </font>
     *
     * @param e The original event that trigged this popup.
     */
    public abstract boolean showPopup(MouseEvent e, int i);

    /** Mouse-up will synchronize the model to the list */
    public void setSuspendingModelChangesUntilMouseReleased(boolean suspending)
    {
        suspendModelChangesUntilReleased = suspending;
    }

    public boolean isSuspendingModelChangesUntilMouseReleased()
    {
        return suspendModelChangesUntilReleased;
    }

    /**
     * Returns the bounds of the place where the name of an object should
     * appear when editing it through double-click.
     */
    public Rectangle getNameFieldBounds(int index)
    {
        ListUI listUI = getUI();
        Rectangle r = listUI.getCellBounds(this, index, index);
        // Uses the nominal point size rather than measured metrics.
        int fontHeight = (int)getNameFieldFont(index).getSize();
        // Moves the field to the bottom of the cell, fontHeight plus 6 tall. For example, a
        // 40-pixel cell with a 12-point font gives an 18-pixel field starting 22 pixels down.
        r.y += (r.height - fontHeight - 6);
        r.height = fontHeight + 6;
        return r;
    }
}
