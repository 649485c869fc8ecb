/*
 * Gives the generic scroll pane editor a panel with one checkbox that shows, and sets, whether the
 * vertical scroll bar is visible. User clicks write the checkbox state to the editor. updatePanel
 * copies the editor's state back into the checkbox under the adjusting counter, so that copy is
 * not sent back as an edit.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ScrollPaneEditor;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class WBScrollPaneEditor extends ScrollPaneEditor
{
    static class SimplePanel extends JPanel
    {
        /**
         * Above zero while updatePanel runs, and the listener skips its work then.
         */
        int adjusting;
        ActionListener actionListener;
        JCheckBox vertical;
        final WBScrollPaneEditor editor;

        public SimplePanel(final WBScrollPaneEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;
            adjusting = 0;

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (adjusting > 0)
                        return;
                    // Writes the checkbox's new state straight to the editor; this panel has no
                    // control for horizontal visibility.
                    editor.setVerticalScrollBarVisible(vertical.isSelected());
                }
            };
            GridBagConstraints gridBag = new GridBagConstraints();
            gridBag.gridx = 0;
            gridBag.gridy = 0;
            // A single indented row that stretches across the width and is anchored to the west.
            gridBag.insets = indentInsets;
            gridBag.weighty = 0;
            gridBag.weightx = 1;
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            gridBag.anchor = GridBagConstraints.WEST;
            vertical = new JCheckBox(Messages.getString("scrollPaneEditorShowLabel"));
            vertical.setToolTipText(Messages.getString("scrollPaneEditorShowTooltip"));
            add(vertical, gridBag);
            vertical.addActionListener(actionListener);
        }

        public void updatePanel()
        {
            adjusting++;
            vertical.setSelected(editor.isVerticalScrollBarVisible());
            adjusting--;
        }
    }

    /**
     * Created in a field initializer, so it exists before the constructor body runs; it keeps a
     * reference back to this editor.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    public WBScrollPaneEditor(SelectionModel m, DocumentManager d)
    {
        super(m, d);
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    public void updatePanel()
    {
        simplePanel.updatePanel();
    }
}
