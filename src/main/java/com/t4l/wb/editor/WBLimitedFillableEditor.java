/*
 * Offers a single color well that sets the fill of text boxes and boxes, including text boxes
 * inside scroll panes. The constructor registers the editor with the document manager under
 * "fillable editor pointer". Picking a color sends it to setFill along with eventKey, which is the
 * time of the last press on the well. setFill stores the color in the document editor as a
 * per-class value. It then either applies the color through the superclass or, while a text box is
 * being edited, skips that step and schedules a task that pulls focus to the canvas content panel.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.swing.ColorWell;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBLimitedFillableEditor extends FillableEditor
{
    public WBLimitedFillableEditor(final ApplicationFrame appFrame, SelectionModel selectionModel, DocumentManager docManager)
    {
        super(selectionModel, docManager);

        this.frame = appFrame;
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        // The panel is built in the constructor body, after the listener field initializers have
        // run, so the well receives non-null listeners.
        simplePanel = new SimplePanel(this);
        docManager.set("fillable editor pointer", this);
    }

    /**
     * Null until the first mouse or key press on the color well, then the Long time of the latest
     * press.
     */
    Object eventKey;

    MouseListener eventKeyMouseListener = new MouseAdapter()
    {
        public void mousePressed(MouseEvent e)
        {
            eventKey = new Long(e.getWhen());
        }
    };

    KeyListener eventKeyKeyListener = new KeyAdapter()
    {
        public void keyPressed(KeyEvent e)
        {
            eventKey = new Long(e.getWhen());
        }
    };


    SimplePanel simplePanel;
    static class SimplePanel extends JPanel
    {
        ColorWell colorWell1;

        ActionListener colorWellActionListener;

        /**
         * Copies the editor's paint into the well only when fill is active and the paint is a
         * plain Color. Otherwise the well keeps the color it last showed.
         */
        public void updatePanel()
        {
            Paint fill = fontEditor.getPaint();
            if (fontEditor.isFillActive() && fill instanceof Color)
            {
                colorWell1.setColor((Color)fill);
            }
        }

        final WBLimitedFillableEditor fontEditor;

        public SimplePanel(final WBLimitedFillableEditor fontEditor)
        {
            super(new GridBagLayout());
            this.fontEditor = fontEditor;

            colorWell1 = new ColorWell(Color.black);

            colorWellActionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Returns while updatePanel is refreshing the well, so a refresh is not sent
                    // back as a new fill.
                    if (fontEditor.adjustingControls > 0) return;
                    if (e.getSource() == colorWell1)
                    {
                        Color newColor = colorWell1.getColor();
                        fontEditor.setFill(newColor, fontEditor.eventKey);
                    }
                }
            };

            colorWell1.addActionListener(colorWellActionListener);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0; gridBagConstraints.gridy = 0; gridBagConstraints.weightx = 0.0; gridBagConstraints.weighty = 0.0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.NONE;

            gridBagConstraints.insets = normalInsets;
            JLabel colorWellLabel1 = new JLabel(Messages.getString("limitedFillableEditorColorLabel"));
            add(colorWellLabel1, gridBagConstraints);
            gridBagConstraints.gridx++; gridBagConstraints.weightx = 1.0; gridBagConstraints.insets = normalInsets;
            add(colorWell1, gridBagConstraints);

            colorWell1.setToolTipText(Messages.getString("fillEditorColorWellToolTip"));
            colorWell1.addMouseListener(fontEditor.eventKeyMouseListener);
            colorWell1.addKeyListener(fontEditor.eventKeyKeyListener);
        }
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * A counter rather than a flag: updatePanel increments it before the refresh and decrements it
     * afterwards, so nested refreshes keep it above zero until the outermost one ends.
     */
    int adjustingControls = 0;

    public void updatePanel()
    {
        adjustingControls++;
        if (simplePanel != null) simplePanel.updatePanel();
        adjustingControls--;
    }

    /**
     * Every selected object must be accepted, so one rejected object gives false. An empty
     * selection gives true.
     */
    public boolean shouldShow()
    {
        Object[] objects = getSelectionModel().getSelection();
        for (int i=0; i < objects.length; i++)
        {
            if (!acceptsObject(objects[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A scroll pane is judged by its first child, so a scroll pane around a text box is accepted.
     * Null is rejected.
     */
    public boolean acceptsObject(Object newObject)
    {
        if (newObject instanceof VisualScrollPane)
        {
            newObject = ((VisualScrollPane)newObject).getChildAt(0);
        }

        if (newObject instanceof VisualTextBox)
        {
            return true;
        }

        if (newObject instanceof VisualBox)
        {
            return true;
        }
        return false;
    }
    DocumentManager docManager;
    SelectionModel selectionModel;
    ApplicationFrame frame;

    /**
     * Stores nothing if there is no document editor or no lead fillable. A scroll pane lead is
     * replaced by its first child before the key is formed, so a VisualTextBox lead gives the key
     * "fill.com.t4l.visual.VisualTextBox". While a text box is being edited, the superclass
     * setFill is skipped.
     */
    public void setFill(Paint paint, Object eventKey)
    {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) return;
        Object leadFillable = getLeadFillable();
        if (leadFillable == null) return;

        if (leadFillable instanceof VisualScrollPane)
        {
            leadFillable = ((VisualScrollPane)leadFillable).getChildAt(0);
        }
        docEditor.set("fill." + leadFillable.getClass().getName(), paint);

        if (isEditingTextBox())
        {
            // Recorded so that stealFocusRunnable can measure how long ago the last fill was set
            // during text editing.
            lastFillSet = System.currentTimeMillis();
            ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
            return;
        }

        super.setFill(paint, eventKey);
    }

    long lastFillSet = 0;

    /**
     * Each run requests focus for the canvas content panel, then calls stopRunnable on itself once
     * more than 750 ms have passed since lastFillSet. For a fill set at 1000 ms, a run at 1800 ms
     * stops it, while another setFill in between moves the cutoff later.
     */
    Runnable stealFocusRunnable = new Runnable()
    {
        public void run()
        {
            frame.getVisualCanvasPanel().getContentPanel().requestFocus();
            long now = System.currentTimeMillis();
            if (now - lastFillSet > 750) ActionManager.stopRunnable(stealFocusRunnable);
        }
    };
}
