/*
 * Lets the user view and change the hyperlink of a selected text box through a compact panel and a
 * modal dialog. The compact SimplePanel shows the current link, publishes it to the selected
 * document editor and turns its edit button on or off. Clicking that button refreshes a
 * WBLinkEditor and hands its panel to SimpleDisplayer, which shows it in a modal OK/Cancel dialog.
 * Values passed to setLink are only held in fields; they reach the LinkEditor base class through
 * commitLink, which the displayer calls after the dialog closes with OK. The text box is found
 * either directly or as the first child of a VisualScrollPane.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LinkEditor;
import com.t4l.html.Links;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Specialized editor which operates on WebBlender specific hypertext links. This editor does little
 * work itself. It delegates the editing to its {@link #getPanel() panel} and
 * a {@link com.t4l.wb.editor.WBLinkEditor} created in its constructor.
 * <P>
 * The main functionality of this editor is only valued at {@link #updatePanel() panel update
 * time}, when it checks to see if the selected object is a {@link com.t4l.visual.VisualTextBox}
 * with a non-empty range of selected text.
 *
 * @see com.t4l.wb.editor.WBLinkEditor
 */
public class WBTextLinkEditor extends LinkEditor
{

    /**
     * Modal dialog host used by the compact panel's edit button and handed to the WBLinkEditor;
     * built with a rounded border.
     */
    SimpleDisplayer displayer;
    /**
     * Full link editor shown inside the dialog; it receives this editor and the displayer in its
     * constructor.
     */
    WBLinkEditor big;

    public WBTextLinkEditor( WebBlenderFrame frame, SelectionModel m, DocumentManager docs )
    {
        super( m, docs );
        docs.set( "text link editor key", this );
        this.docManager = docs;
        // The displayer must exist before WBLinkEditor is built, because it is passed into that
        // constructor.
        displayer = new SimpleDisplayer( docs, true );
        big = new WBLinkEditor( frame, m, docs, displayer, this );
        // Built last; until this line simplePanel is null, which updatePanel checks for.
        simplePanel = new SimplePanel( this );
    }

    /**
     * Small panel meant for occupying a compact area in a UI
     */
    static class SimplePanel extends JPanel
    {

        /**
         * Shows the readable form of the current link; it holds the no-link text until updatePanel
         * first runs.
         */
        JLabel linkLabel;
        JButton edit;
        final WBTextLinkEditor owner;

        public SimplePanel( WBTextLinkEditor editor )
        {
            super( new GridBagLayout() );

            owner = editor;

            linkLabel = new JLabel( Messages.getString( "textLinkEditorNoneLabel" ) );

            JLabel label = new JLabel( Messages.getString( "textLinkEditorHyperLinkLabel" ) );
            edit = new JButton( Messages.getString( "textLinkEditorEditButtonLabel" ) );
            edit.setToolTipText( Messages.getString( "textLinkEditorEditButtonTooltip" ) );

            linkLabel.setToolTipText( Messages.getString( "textLinkEditorCurrentLinkTooltip" ) );

            // Caption and edit button share cell (0,0); the WEST and EAST anchors push the caption
            // to the left edge and the button to the right edge.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.insets = normalInsets;
            c.anchor = GridBagConstraints.WEST;
            add( label, c );
            c.anchor = GridBagConstraints.EAST;
            add( edit, c );

            // The link text goes on the row below, stretched across the panel's width.
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            add( linkLabel, c );

            if ( usingMac ) {
                edit.setUI( new PadButtonUI() );
            }

            edit.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // The full editor is refreshed before it is shown; showPanel blocks on the
                    // modal dialog and commits the pending link only if OK was pressed.
                    owner.big.updatePanel();
                    owner.displayer.showPanel( owner.big.getPanel(), "only key", Messages.getString( "textLinkEditorHyperLinkPanelLabel" ) );
                }

            } );

        }

        /**
         * Refreshes the label text and font, the document editor's link state and the edit button
         * from the current link and the leading selection.
         */
        public void updatePanel()
        {
            Object obj = owner.getLink();

            // A numeric link is an object ID resolved inside the leading selection, e.g. a Long 42
            // becomes the node returned by getObjectID(42). A selection that is not a
            // VectorSelectableNode, or an ID with no node, throws a RuntimeException.
            if ( obj instanceof Number ) {
                Object leading = owner.getSelectionModel().getLeadingSelection();

                if ( !( leading instanceof VectorSelectableNode ) ) {
                    throw new RuntimeException(
                        Messages.getString( "textLinkEditorLinkError1" ) + obj +
                        Messages.getString( "textLinkEditorLinkError2" ) );
                }

                VectorSelectableNode node = ( (VectorSelectableNode) leading ).getObjectID( ( (Number) obj ).longValue() );
                if ( node == null ) {
                    throw new RuntimeException(
                        Messages.getString( "textLinkEditorLinkMissingError" ) +
                        obj );
                }

                obj = node;
            }

            // obj is now either the resolved node or the original non-numeric link, possibly null.
            String linkText = Links.getUserReadableName( Links.getLinkType( obj ), obj );
            linkLabel.setText( linkText );

            // Italic marks a null or empty link and plain type marks a set link; the point size is
            // kept.
            if ( obj == null || obj.equals( "" ) ) {
                Font newFont = linkLabel.getFont();
                newFont = new Font( "Default", Font.ITALIC, newFont.getSize() );
                linkLabel.setFont( newFont );
            } else {

                Font newFont = linkLabel.getFont();
                newFont = new Font( "Default", Font.PLAIN, newFont.getSize() );
                linkLabel.setFont( newFont );
            }

            // Without a selected document editor the link is not published and the edit button
            // keeps its previous enabled state.
            DocumentEditor docEditor = owner.docManager.getSelectedDocumentEditor();
            if ( docEditor == null ) {
                return;
            }

            // The resolved link and its type are stored on the document editor under the keys
            // "link" and "linkType".
            docEditor.set( "link", obj );
            docEditor.set( "linkType", Links.getLinkType( obj ) );

            // Only a text box in editing mode can disable the button; a box inside a scroll pane
            // is taken from the pane's first child.
            Object selected = owner.getLeadingSelection();

            if ( selected instanceof VisualScrollPane ) {
                selected = ( (VisualScrollPane) selected ).getChildAt( 0 );
            }
            if ( selected instanceof VisualTextBox && ( (VisualTextBox) selected ).isEditing() ) {
                int[] selection = ( (VisualTextBox) selected ).getSelection();

                // A selection whose start is set but whose end is -1 disables the button. Any
                // other selection state, or a text box that is not being edited, enables it.
                if ( selection[0] != -1 && selection[1] == -1 ) {
                    edit.setEnabled( false );
                    return;
                }
            }

            edit.setEnabled( true );

        }

    }

    SimplePanel simplePanel;

    /**
     * Ask editor if it is appropriate to be shown given the context. returns true if the editor
     * expects it should be shown
     */
    @Override
    public boolean shouldShow()
    {
        // Shown only when the leading selection is a text box, either directly or wrapped in a
        // scroll pane.
        Object obj = getLeadingSelection();
        return acceptsObject( obj );
    }

    public boolean acceptsObject( Object obj )
    {
        // A scroll pane is unwrapped to its first child before the type check; null gives false.
        if ( obj instanceof VisualScrollPane ) {
            obj = ( (VisualScrollPane) obj ).getChildAt( 0 );
        }

        if ( obj instanceof VisualTextBox )
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pending link and event key, held until commitLink passes them to the base class.
     */
    Object newLink;
    Object eventKey;

    /**
     * Only records the values and always reports success; the base class's link changes only when
     * commitLink runs.
     */
    public boolean setLink( Object newLink, Object eventKey )
    {
        this.newLink = newLink;
        this.eventKey = eventKey;
        return true;
    }

    /**
     * Applies the most recently recorded values; if setLink was never called, both are null.
     */
    public void commitLink()
    {
        super.setLink( newLink, eventKey );
    }

    /**
     * Return a panel which can display the abilities of this editor
     */
    @Override
    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * Synchronize panel
     */
    @Override
    public void updatePanel()
    {
        // simplePanel stays null until the last step of the constructor, so calls that arrive
        // earlier do nothing.
        if ( simplePanel == null ) {
            return;
        }

        simplePanel.updatePanel();
    }

    /**
     * Set in the constructor and read by SimplePanel to find the selected document editor.
     */
    DocumentManager docManager;

    /**
     * This displayer is used by the Hyperlink. It is not the main editor or anything thats whats
     * displayed when the hyperlink button is clicked
     */
    class SimpleDisplayer implements DisplaysPanels
    {
        DocumentManager docManager;

        /**
         * Panels registered by key, each with its title; showPanel displays an entry found here in
         * place of its panel argument.
         */
        Hashtable hashtable = new Hashtable();

        JDialog dialog;
        JPanel dialogContents;
        JButton okButton;
        JButton cancelButton;
        /**
         * Whether the contents get a rounded border and shown panels get tinted.
         */
        boolean showBorder;

        public SimpleDisplayer( DocumentManager m, boolean showWithBorder )
        {
            okButton = new JButton( SaveablePanel.ok );
            cancelButton = new JButton( SaveablePanel.cancel );
            this.docManager = m;

            // The dialog is modal, so show() in showDialog blocks until OK or Cancel hides it.
            dialog = new JDialog( docManager.getRootFrame(), true );
            showBorder = showWithBorder;
            dialog.getContentPane().setLayout( new GridBagLayout() );

            // Row 0 holds the contents and takes all extra space; row 1 holds the buttons and
            // stretches only horizontally.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new java.awt.Insets( 10, 10, 10, 10 );
            dialogContents = new JPanel( new GridBagLayout() );
            dialog.getContentPane().add( dialogContents, c );
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weighty = 0;
            c.gridy++;
            JPanel buttons = new JPanel( new GridBagLayout() );
            dialog.getContentPane().add( buttons, c );

            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.insets = new Insets( 10, 10, 3, 10 );

            // Cancel sits to the left of OK in the button row.
            buttons.add( cancelButton, c );
            c.gridx++;

            buttons.add( okButton, c );

            MiscAWT.equalizeButtons( new JComponent[]{
                okButton, cancelButton
            } );

            okButton.addActionListener( new java.awt.event.ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Hiding the modal dialog returns control to showDialog, which then reads this
                    // flag.
                    clickedOK = true;
                    dialog.hide();
                }
            } );

            cancelButton.addActionListener( new java.awt.event.ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    clickedCancel = true;
                    dialog.hide();
                }
            } );

            if ( showWithBorder ) {
                dialogContents.setBorder( new RoundedBorder( MiscAWT.
                    getDarkenedBackgroundColor() ) );
            }

        }

        /**
         * Created by the first addChangeListener call; stays null while nobody has registered.
         */
        Vector listeners = null;

        /**
         * Notification mechanism for change listeners for when something happens with the editor
         */
        public void addChangeListener( ChangeListener c )
        {
            if ( listeners == null ) {
                listeners = new Vector();
            }

            listeners.add( c );
        }

        protected void fireChangeListeners()
        {

            if ( listeners == null ) {
                return;
            }
            // Each listener gets a new event; an exception from one is printed and the remaining
            // listeners are still notified.
            for ( int i = 0; i < listeners.size(); i++ ) {
                ChangeListener c = (ChangeListener) listeners.get( i );
                try {
                    c.stateChanged( new ChangeEvent( this ) );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        String currentPanelName = null;

        public String getCurrentPanel()
        {
            return currentPanelName;
        }

        public void registerPanel( JComponent panel, String key, String title )
        {
            // A later call with the same key replaces the earlier entry.
            hashtable.put( key, new Entry( panel, title ) );
        }

        class Entry
        {
            JComponent j;
            String name;

            public Entry( JComponent jc, String title )
            {
                j = jc;
                name = title;
            }

        }

        /**
         * Notification mechanism for change listeners for when something happens with the displayer
         */
        public void removeChangeListener( ChangeListener c )
        {
            if ( listeners == null ) {
                return;
            }
            listeners.remove( c );
        }

        public void showPanel( JComponent panel, String key, String title )
        {
            // An unregistered key falls back to a one-off entry built from the arguments; the
            // dialog title always comes from the title argument.
            Entry e = (Entry) hashtable.get( key );
            if ( e == null ) {
                e = new Entry( panel, title );
            }
            // Clears the previous panel so the dialog shows one panel at a time.
            dialogContents.removeAll();

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weighty = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.BOTH;
            dialogContents.add( e.j, c );

            if ( showBorder ) {
                MiscAWT.tintPanel( panel, MiscAWT.getDarkenedBackgroundColor() );
            }

            dialog.setTitle( title );

            showDialog();
        }

        private boolean clickedOK = false;
        private boolean clickedCancel = false;

        protected void showDialog()
        {
            // Resetting the flags keeps a click from an earlier showing from triggering a commit.
            clickedOK = false;
            clickedCancel = false;

            ActionManager actionManager = null;

            if ( docManager != null ) {
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                if ( docEditor != null ) {
                    actionManager = docEditor.getActionManager();
                }
            }

            if ( actionManager != null ) {
                actionManager.getPerformedActionCount();
            }

            // Cancel is hidden when there is no selected document editor or it has no action
            // manager; OK still closes the dialog.
            if ( actionManager == null ) {
                cancelButton.setVisible( false );
            }

            dialog.pack();
            WindowManager.centerWindow( dialog );

            // OK becomes the default button, so pressing Enter in the dialog triggers it.
            okButton.setDefaultCapable( true );
            dialog.getRootPane().setDefaultButton( okButton );
            dialog.show();

            // Reached only after the dialog is hidden; closing it with Cancel or the window frame
            // leaves the pending link uncommitted.
            if ( clickedOK ) {
                commitLink();
            }
        }

    }

}
