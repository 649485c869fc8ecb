/*
 * Builds the font panel for text boxes. A family combo box, a size slider and bold and italic
 * check boxes push their values to every HasFont object in the current selection through the
 * inherited setFontFamily, setFontSize, setFontBold and setFontItalic calls. updatePanel works the
 * other way: it reads the selected font back into the controls while adjustingValues is set, so
 * the listeners ignore the changes it causes. Mouse and key presses on the slider and combo box
 * stamp eventKey with the event time, and that key goes along with size and family changes.
 * postEvent unwraps scroll panes in the array it is given and reports whether any of the objects
 * is a text box that is idle or has a selection.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FontEditor;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FontChooser;
import com.t4l.swing.LabeledSlider;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBFontEditor extends FontEditor
{
    SelectionModel selectionModel;
    DocumentManager docManager;
    DisplaysPanels displayer;

    public WBFontEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer)
    {
        super(selectionModel, docManager);
        // These are assigned in the constructor body, which runs after every field initializer,
        // including simplePanel. The panel's listeners read selectionModel and docManager only
        // when an event arrives, so both are set by then.
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        this.displayer = displayer;
    }

    /**
     * Accepts a VisualTextBox directly, or a VisualScrollPane whose first child is one. Any other
     * object, including null, is rejected.
     */
    public boolean acceptsObject(Object obj)
    {
        if (obj instanceof VisualScrollPane)
        {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }

        return (obj instanceof VisualTextBox);
    }

    /**
     * SimplePanel.updatePanel sets this while it writes the selected font into the controls. Both
     * listeners return at once while it is true, so that refresh is not applied back to the
     * selection as an edit.
     */
    boolean adjustingValues = false;

    /**
     * Attached only to the slider and the combo box, so clicks on bold and italic leave eventKey
     * unchanged.
     */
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

    /**
     * Null until the first press on the slider or combo box. After that it holds a Long of the
     * most recent press time, and it is passed unchanged with every size and family change until
     * the next press, so several changes from one drag share one key.
     */
    Object eventKey = null;

    public JPanel getPanel()
    {
        return simplePanel;
    }
    
        /**
         * This field initializer comes after the two listener fields, so the panel constructor
         * finds eventKeyMouseListener and eventKeyKeyListener already built. Moving this line
         * above them would hand the panel null listeners.
         */
        SimplePanel simplePanel = new SimplePanel(this);

        static class SimplePanel extends JPanel
    {   
        JComboBox comboBox;
        LabeledSlider slider;
        JCheckBox bold;
        JCheckBox italic;
        JButton edit;
        ChangeListener changeListener;
        ItemListener itemListener;
        final WBFontEditor fontEditor;

        public SimplePanel(final WBFontEditor fontEditor)
        {
            super(new GridBagLayout());
            this.fontEditor = fontEditor;

            // The box is not focus traversable, and focus requests are disabled on all four
            // controls below, so using them leaves keyboard focus where it was.
            comboBox = new JComboBox()
            {
                public boolean isFocusTraversable() { return false; }
            };

            slider = new LabeledSlider(8f, 150f, false);

            bold = new JCheckBox(Messages.getString("fontEditorBold")); //$NON-NLS-1$

            italic = new JCheckBox(Messages.getString("fontEditorItalic")); //$NON-NLS-1$

            edit = new JButton(Messages.getString("fontEditorEdit")); //$NON-NLS-1$

            // Handles only the slider. It collects every HasFont in the selection, in selection
            // order, and sets their size to the slider's float value with the current eventKey.
            // Other objects are skipped, and if none remain an empty array is passed.
            changeListener = new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        if (fontEditor.adjustingValues) return;
                        Object[] selection = fontEditor.selectionModel.getSelection();
                        if (e.getSource() == slider)
                        {
                            Vector selectedObjects = new Vector();
                            float size = slider.getFloatValue();
                            for (int i=0; i < selection.length; i++)
                            {
                                if (selection[i] instanceof HasFont)
                                {
                                    selectedObjects.add(selection[i]);
                                }
                            }
                            fontEditor.setFontSize((HasFont[])selectedObjects.toArray(new HasFont[selectedObjects.size()]), size, fontEditor.eventKey);
                            return;
                        }
                    }
                };

            // Shared by three sources. Bold and italic each apply their checked state to the
            // HasFont objects in the selection, and neither passes an eventKey.
            itemListener = new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (fontEditor.adjustingValues) return;
                        DocumentEditor docEditor = fontEditor.docManager.getSelectedDocumentEditor();
                        Object[] selection = fontEditor.selectionModel.getSelection();
                        if (e.getSource() == bold)
                        {
                            Vector selectedObjects = new Vector();
                            boolean state = bold.isSelected();
                            for (int i=0; i < selection.length; i++)
                            {
                                if (selection[i] instanceof HasFont)
                                {
                                    selectedObjects.add(selection[i]);
                                }
                            }
                            fontEditor.setFontBold((HasFont[])selectedObjects.toArray(new HasFont[selectedObjects.size()]), state);
                            return;
                        }

                        if (e.getSource() == italic)
                        {
                            Vector selectedObjects = new Vector();
                            boolean state = italic.isSelected();
                            for (int i=0; i < selection.length; i++)
                            {
                                if (selection[i] instanceof HasFont)
                                {
                                    selectedObjects.add(selection[i]);
                                }
                            }
                            fontEditor.setFontItalic((HasFont[])selectedObjects.toArray(new HasFont[selectedObjects.size()]), state);
                            return;
                        }

                        {
                            // Any source other than bold or italic reaches this block, which here
                            // means the combo box. The family is the selected item's toString,
                            // applied with the current eventKey.
                            Vector selectedObjects = new Vector();
                            String fontFamily = comboBox.getSelectedItem().toString();
                            for (int i=0; i < selection.length; i++)
                            {
                                if (selection[i] instanceof HasFont)
                                {
                                    selectedObjects.add(selection[i]);
                                }
                            }

                            fontEditor.setFontFamily((HasFont[])selectedObjects.toArray(new HasFont[selectedObjects.size()]), fontFamily, fontEditor.eventKey);
                            if (docEditor == null) return;
                        }
                    }
                };

            comboBox.setToolTipText(Messages.getString("WBFontEditor.SelectFontTip"));
            slider.setToolTipText(Messages.getString("WBFontEditor.AdjustFontTip"));
            bold.setToolTipText(Messages.getString("WBFontEditor.BoldTip"));
            italic.setToolTipText(Messages.getString("WBFontEditor.ItalicTip"));

            if (usingMac)
            {
                edit.setUI(new PadButtonUI());
                edit.setBorder(null);
            }

            edit.setFont(preferedFont);
            comboBox.setFont(preferedFont);
            bold.setFont(bold.getFont().deriveFont(Font.BOLD));
            if (usingMac)
            {
                // On Mac the italic box uses Helvetica at its current size instead of deriving
                // italic from its own font.
                italic.setFont(new Font("Helvetica", Font.ITALIC, italic.getFont().getSize()));
            }
            else
            {
                italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
            }

            comboBox.setRequestFocusEnabled(false);
            slider.setRequestFocusEnabled(false);
            bold.setRequestFocusEnabled(false);
            italic.setRequestFocusEnabled(false);

            comboBox.setRenderer(new FontCellRenderer(comboBox));

            slider.setPrefix("");
            slider.setSuffix(Messages.getString("fontEditorSliderSuffixPointsize")); //$NON-NLS-1$

            // The grid has three rows. Row 0 holds the font label in column 0 and the combo box
            // filling the rest. Rows 1 and 2 place their label across columns 0 and 1, then either
            // the slider from column 2 to the end, or bold in column 2 and italic in column 3.
            // weighty stays 1.0 for every row.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridx = 0; gridBagConstraints.gridy = 0;

            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = normalInsets;
            gridBagConstraints.gridwidth = 1;
            add(new JLabel(Messages.getString("fontEditorFontLabel")), gridBagConstraints); //$NON-NLS-1$
            gridBagConstraints.gridx++; gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = normalInsets;
            add(comboBox, gridBagConstraints);

            gridBagConstraints.gridy++;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.insets = normalInsets;
            gridBagConstraints.gridwidth = 2;
            add(new JLabel(Messages.getString("fontEditorSizeLabel")), gridBagConstraints); //$NON-NLS-1$
            gridBagConstraints.gridx += 2;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER; gridBagConstraints.insets = normalInsets;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER; add(slider, gridBagConstraints);

            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.gridy++;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.insets = normalInsets;
            gridBagConstraints.gridwidth = 2;
            add(new JLabel(Messages.getString("fontEditorStyleLabel")), gridBagConstraints); //$NON-NLS-1$
            gridBagConstraints.insets = normalInsets;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridx += 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(bold, gridBagConstraints);
            gridBagConstraints.gridx++;
            add(italic, gridBagConstraints);

            // The combo box is filled before the listeners are attached below, so populating it
            // sends no family change to the selection.
            FontChooser.initWebSafeFonts(comboBox, null, null);

            comboBox.addItemListener(itemListener);
            slider.addChangeListener(changeListener);
            bold.addItemListener(itemListener);
            italic.addItemListener(itemListener);
            slider.getSlider().addMouseListener(fontEditor.eventKeyMouseListener);
            slider.getSlider().addKeyListener(fontEditor.eventKeyKeyListener);
            comboBox.addMouseListener(fontEditor.eventKeyMouseListener);
            comboBox.addKeyListener(fontEditor.eventKeyKeyListener);

            // Fixes the preferred width of the combo box (and its minimum) and of the slider at
            // 100, keeping the height from each control's own preferred size.
            Dimension size = comboBox.getPreferredSize();
            size.width = 100;
            comboBox.setPreferredSize(size);
            comboBox.setMinimumSize(size);

            size = slider.getPreferredSize();
            size.width = 100;
            slider.setPreferredSize(size);
        }

        /**
         * Returns without touching the controls when there is no selected font. The family name is
         * matched case-insensitively against the combo entries, so a font named "arial" selects an
         * entry "Arial".
         */
        public void updatePanel()
        {
            Font font = fontEditor.getSelectedFont();
            if (font == null) return;
            String fontFamilyName = font.getName();

            fontEditor.adjustingValues = true;

            for (int i=0; i < comboBox.getItemCount(); i++)
            {
                String entry = comboBox.getItemAt(i).toString();
                if (entry.equalsIgnoreCase(fontFamilyName))
                {
                    comboBox.setSelectedIndex(i);
                    // Setting i to the item count ends the loop after the first match. With no
                    // match, the combo keeps its previous selection.
                    i = comboBox.getItemCount();
                }
            }

            slider.setFloatValueSafely(font.getSize2D());
            italic.setSelected(font.isItalic());
            bold.setSelected(font.isBold());

            // When the font cannot be shown italic or bold, the matching box is disabled and
            // cleared, overriding the value just read from the font. This still runs under
            // adjustingValues, so clearing a box changes nothing in the selection.
            boolean supported = FontChooser.isItalicSupported(font);
            italic.setEnabled(supported); if (!supported) italic.setSelected(false);
            supported = FontChooser.isBoldSupported(font);
            bold.setEnabled(supported); if (!supported) bold.setSelected(false);
            fontEditor.adjustingValues = false;
        }
    }

    public void updatePanel()
    {
        // Calls the inherited updateSettings before the panel reads getSelectedFont back into its
        // controls.
        updateSettings();
        simplePanel.updatePanel();
    }
    
    /**
     * Changes the passed array in place: each VisualScrollPane whose first child is a HasFont is
     * replaced by that child. Returns true at the first VisualTextBox that is not editing, or that
     * is editing and whose getSelection() has a second element other than -1, so entries after
     * that point are left unwrapped. Other objects are skipped, and an empty array gives false.
     */
    protected boolean postEvent(HasFont[] cShapes)
    {
        for (int i=0; i < cShapes.length; i++)
        {
            if (cShapes[i] instanceof VisualScrollPane && ((VisualScrollPane)cShapes[i]).getChildAt(0) instanceof HasFont)
            {
                cShapes[i] = (HasFont)((VisualScrollPane)cShapes[i]).getChildAt(0);
            }

            if (cShapes[i] instanceof VisualTextBox)
            {
                VisualTextBox textBox = (VisualTextBox)cShapes[i];
                if (!textBox.isEditing())
                {
                    return true;
                }
                else
                {
                    if (textBox.isEditing())
                    {
                        if (textBox.getSelection()[1] != -1)
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
