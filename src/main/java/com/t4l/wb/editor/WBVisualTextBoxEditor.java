/*
 * Shows a compact row of four alignment buttons for the selected text box, plus a menu item that
 * converts the box to a shape. Pressing a button calls setAlignment with a code (0 left, 1 center,
 * 2 right, 3 justify) and marks only that button selected. It then schedules updatePanel on the
 * event queue to read the alignment back from the box. updatePanel takes the leading selection,
 * unwrapping a VisualScrollPane to its first child, and sets the buttons from the box's alignment
 * while an isAdjusting flag is set.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * special text box editor for WebBlender
 */
public class WBVisualTextBoxEditor extends VisualTextBoxEditor
{

    /**
     * A small, compact panel for fitting into UI's that are small.
     */
    static class SimplePanel extends JPanel
    {

        final WBVisualTextBoxEditor owner;

        public SimplePanel( WBVisualTextBoxEditor editor )
        {
            super( new GridBagLayout() );

            owner = editor;

            // The refresh is queued with invokeLater so it runs after the current action event has
            // finished.
            updateRunnable = new Runnable()
            {
                public void run()
                {
                    updatePanel();
                }
            };

            actionListener = new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Ignores events that arrive while updatePanel is setting button states.
                    if ( isAdjusting ) {
                        return;
                    }

                    boolean runLater = false;
                    // Each alignment branch leaves exactly one button selected; the queued refresh
                    // then reads the state from the box again.
                    if ( leftButton == e.getSource() ) {
                        owner.setAlignment( 0 );
                        leftButton.setSelected( true );
                        centerButton.setSelected( false );
                        rightButton.setSelected( false );
                        justifyButton.setSelected( false );

                        runLater = true;
                    } else
                    if ( centerButton == e.getSource() ) {
                        owner.setAlignment( 1 );

                        leftButton.setSelected( false );
                        centerButton.setSelected( true );
                        rightButton.setSelected( false );
                        justifyButton.setSelected( false );

                        runLater = true;
                    } else
                    if ( rightButton == e.getSource() ) {
                        owner.setAlignment( 2 );

                        leftButton.setSelected( false );
                        centerButton.setSelected( false );
                        rightButton.setSelected( true );
                        justifyButton.setSelected( false );

                        runLater = true;

                    } else
                    if ( justifyButton == e.getSource() ) {
                        owner.setAlignment( 3 );

                        leftButton.setSelected( false );
                        centerButton.setSelected( false );
                        rightButton.setSelected( false );
                        justifyButton.setSelected( true );

                        runLater = true;
                    } else
                    if ( e.getSource() == convertToShape ) {
                        owner.convertToShape();
                    }

                    if ( runLater ) {
                        SwingUtilities.invokeLater( updateRunnable );
                    }

                }
            };

            isAdjusting = false;

            convertToShape = new JMenuItem( Messages.getString( "TextBoxEditorConvertToShapeMenu" ) );
            convertToShape.addActionListener( actionListener );

            // Button inset is 4 under the Mac look and 1 otherwise.
            int inset = 1;
            if ( usingMac ) {
                inset = 4;
            }

            leftButton = new ToolbarButton( "wb/resources/leftalign.png", null, Messages.getString( "TextBoxEditorLeftAlignTip" ), inset, false, true );
            centerButton = new ToolbarButton( "wb/resources/centeralign.png", null, Messages.getString( "TextBoxEditorCenterAlignTip" ), inset, false, true );
            rightButton = new ToolbarButton( "wb/resources/rightalign.png", null, Messages.getString( "TextBoxEditorRightAlignTip" ), inset, false, true );
            justifyButton = new ToolbarButton( "wb/resources/justifyalign.png", null, Messages.getString( "TextBoxEditorJustifiedAlignTip" ), inset, false, true );

            leftButton.addActionListener( actionListener );
            centerButton.addActionListener( actionListener );
            rightButton.addActionListener( actionListener );
            justifyButton.addActionListener( actionListener );

            // The toolbar's own button hook is left empty; the four buttons are added directly
            // below.
            toolbar = new Toolbar()
            {

                public void addToolbarButtons()
                {
                }
            };
            toolbar.add( leftButton );
            toolbar.add( centerButton );
            toolbar.add( rightButton );
            toolbar.add( justifyButton );

            // The label in column 0 keeps its natural size; the toolbar in column 1 takes the
            // remaining width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add( new JLabel( Messages.getString( "TextBoxEditorAlignmentLabel" ) ), c );
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;

            c.anchor = GridBagConstraints.WEST;
            add( toolbar, c );

        }

        Runnable updateRunnable;

        ActionListener actionListener;

        /**
         * Set only while updatePanel changes the button states.
         */
        boolean isAdjusting;

        public void adjustObjectMenu( JMenu objectMenu )
        {

        }

        public void updatePanel()
        {
            // selectionModel is assigned in the outer constructor body, after the field
            // initializer has built this panel, so it can still be null here.
            if ( owner.selectionModel == null ) {
                return;
            }

            Object obj = owner.selectionModel.getLeadingSelection();

            if ( obj instanceof VisualScrollPane ) {
                obj = ( (VisualScrollPane) obj ).getChildAt( 0 );
            }

            // recordAlignment receives whatever is selected, whether or not it is a text box.
            owner.recordAlignment( obj );

            if ( obj instanceof VisualTextBox ) {
                VisualTextBox textBox = (VisualTextBox) obj;
                int alignment = textBox.getAlignment();

                // An alignment outside 0..3 leaves the buttons as they were.
                isAdjusting = true;
                if ( alignment == 0 ) {
                    leftButton.setSelected( true );
                    centerButton.setSelected( false );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( false );
                } else
                if ( alignment == 1 ) {
                    leftButton.setSelected( false );
                    centerButton.setSelected( true );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( false );
                } else
                if ( alignment == 2 ) {
                    leftButton.setSelected( false );
                    centerButton.setSelected( false );
                    rightButton.setSelected( true );
                    justifyButton.setSelected( false );
                } else
                if ( alignment == 3 ) {
                    leftButton.setSelected( false );
                    centerButton.setSelected( false );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( true );
                }
                isAdjusting = false;
            }

        }

        JMenuItem convertToShape;

        ToolbarButton leftButton;
        ToolbarButton rightButton;
        ToolbarButton centerButton;
        ToolbarButton justifyButton;

        Toolbar toolbar;
    }

    /**
     * Created by a field initializer, which runs after the superclass constructor and before
     * selectionModel and docManager are assigned.
     */
    SimplePanel simplePanel = new SimplePanel( this );

    /**
     * Return a panel which can display the abilities of this editor
     */
    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * Synchronize panel
     */
    public void updatePanel()
    {
        // simplePanel is null only if this runs before the field initializer, such as from the
        // superclass constructor; the initializer then replaces the panel built here.
        if ( simplePanel == null ) {
            simplePanel = new SimplePanel( this );

        }
        simplePanel.updatePanel();
    }

    public void updateObjectMenu( JMenu objectMenu )
    {
        // Uses the same lazy creation as updatePanel before delegating to the panel.
        if ( simplePanel == null ) {
            simplePanel = new SimplePanel( this );
        }
        simplePanel.adjustObjectMenu( objectMenu );
    }

    /**
     * Kept here for SimplePanel, which reads the leading selection through it.
     */
    SelectionModel selectionModel;
    DocumentManager docManager;

    public WBVisualTextBoxEditor( SelectionModel selectionModel, DocumentManager docManager )
    {
        super( selectionModel, docManager );
        this.docManager = docManager;
        this.selectionModel = selectionModel;
    }

}
