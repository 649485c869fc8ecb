/*
 * Adapts the generic lock editor to the editing panel. It hides itself for canvases and canvas
 * groups, and it offers a panel with a message and an unlock button. After lock actions it asks
 * the editing panel to rebuild its main contents. The document manager's action events are
 * filtered by the class name of their source, and the unlock button routes back into this editor's
 * setLocked(false).
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.wb.WebBlenderEditingPanel;
import com.t4l.wb.resources.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WBLockEditor extends LockEditor
{
    /**
     * Editing panel whose main contents are refreshed after lock changes; it is assigned only
     * after the superclass constructor has run.
     */
    WebBlenderEditingPanel tep;

    public WBLockEditor(SelectionModel s, DocumentManager d, WebBlenderEditingPanel tep)
    {
        super(s, d);
        this.tep = tep;
        d.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                Object o = e.getSource();
                // only lock changes require the main contents to be refreshed
                if (o == null || o.getClass().getName().toLowerCase().indexOf("setlockaction") == -1)
                    return;
                WBLockEditor.this.tep.updateMainContents();
            }
        });
    }

    /**
     * This field initializer runs right after super(s, d) and before the rest of the constructor,
     * so the panel exists before tep is set; it holds a reference back to this editor.
     */
    UnlockPanel unlockPanel = new UnlockPanel(this);

    static class UnlockPanel extends JPanel
    {
        JButton unlockButton;
        JTextArea textBox;
        ActionListener actionListener;
        final WBLockEditor editor;

        /**
         * Lays the message above the button in one column: the text stretches across the width,
         * and the button keeps its natural size in the row below.
         */
        public UnlockPanel(final WBLockEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;
            unlockButton = new JButton(Messages.getString("lockEditorUnlockLabel"));
            textBox = new JTextArea(Messages.getString("lockEditorAllLockedMessage"));
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    editor.setLocked(false);
                }
            };
            unlockButton.setToolTipText(Messages.getString("lockEditorUnlockLabelTooltip"));

            GridBagConstraints gridBag = new GridBagConstraints();
            gridBag.gridx = 0;
            gridBag.gridy = 0;
            gridBag.insets = normalInsets;
            gridBag.weightx = 1;
            gridBag.weighty = 0;
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            gridBag.gridwidth = 1;

            add(textBox, gridBag);
            gridBag.gridy++;
            gridBag.fill = GridBagConstraints.NONE;
            add(unlockButton, gridBag);
            // Read-only, transparent and word-wrapped, so the text area reads like a label; the
            // fixed 200x50 minimum and preferred size keep the wrap width steady inside the grid
            // bag.
            textBox.setEditable(false);
            textBox.setOpaque(false);
            textBox.setLineWrap(true);
            textBox.setWrapStyleWord(true);
            textBox.setFont(new Font("Default", Font.PLAIN, 12));

            Dimension d = new Dimension(200, 50);
            textBox.setMinimumSize(d);
            textBox.setPreferredSize(d);

            unlockButton.addActionListener(actionListener);
        }
    }

    public boolean showContextualItemsForCanvas()
    {
        return false;
    }

    public JPanel getUnlockPanel()
    {
        return unlockPanel;
    }

    public boolean shouldShow()
    {
        // The editor shows only when the leading selection passes acceptsObject, so the canvas
        // rules below also decide visibility.
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }

    public boolean acceptsObject(Object obj)
    {
        // Canvas groups and canvases are refused before the superclass is asked, whatever it would
        // answer for them.
        if (obj instanceof VisualCanvasGroup)
            return false;
        if (obj instanceof VisualCanvas)
            return false;
        return super.acceptsObject(obj);
    }
}
