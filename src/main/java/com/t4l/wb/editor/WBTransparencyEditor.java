/*
 * Edits the opacity of the selected object with a slider that runs from 0 to 100. Mouse and key
 * presses on the slider stamp eventKey with the event time. Each slider change then calls
 * setTransparency with the slider value divided by 100, passing that key. updatePanel moves the
 * slider to the leading selection's alpha while the change listener is muted, so refreshing the
 * panel does not write the value back.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TransparencyEditor;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;
import com.t4l.vb.VideoBlender;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTransparencyEditor extends TransparencyEditor
{

    Strings strings = VideoBlender.editorStrings;

    DocumentManager docManager;
    SelectionModel selectionModel;

    public WBTransparencyEditor( ApplicationFrame f )
    {
        super( f.getSelectionModel(), f.getDocumentManager() );
        docManager = f.getDocumentManager();
        selectionModel = f.getSelectionModel();
    }

    MouseListener eventKeyMouseListener = new MouseAdapter()
    {

        public void mousePressed( MouseEvent e )
        {
            super.mousePressed( e );
            // Every change made during one press or drag carries the same key, which is the press
            // time in milliseconds.
            eventKey = new Long( e.getWhen() );
        }
    };

    KeyListener eventKeyKeyListener = new KeyAdapter()
    {

        public void keyPressed( KeyEvent e )
        {
            super.keyPressed( e );
            eventKey = new Long( e.getWhen() );
        }
    };

    /**
     * Small panel meant for occupying a compact area in a UI
     */
    static class SimplePanel extends JPanel
    {

        /**
         * True while updatePanel sets the slider, so the change listener ignores those
         * programmatic changes.
         */
        boolean adjustingControls;
        JSlider slider;
        ChangeListener changeListener;
        final WBTransparencyEditor owner;

        public SimplePanel( WBTransparencyEditor editor )
        {
            super( new GridBagLayout() );

            owner = editor;

            adjustingControls = false;

            changeListener = new ChangeListener()
            {

                public void stateChanged( ChangeEvent e )
                {
                    if ( adjustingControls ) {
                        return;
                    }

                    if ( e.getSource() == slider ) {
                        // Slider values 0..100 map to alpha 0.0..1.0, e.g. 75 becomes 0.75.
                        float newAlpha = ( (float) slider.getValue() ) / 100.0f;

                        owner.setTransparency( newAlpha, owner.eventKey );
                    }

                }
            };

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = normalInsets;

            add( new JLabel( editor.strings.getString( "OPACITY_LABEL" ) ), c );
            c.insets = new Insets( 0, 5, 0, 0 );
            c.gridx++;
            c.fill = GridBagConstraints.BOTH;
            slider = new BetterSlider( 0, 100 );
            slider.addMouseListener( editor.eventKeyMouseListener );
            slider.addKeyListener( editor.eventKeyKeyListener );
            Dimension d = slider.getPreferredSize();
            // A small preferred width; weightx 1 lets the slider grow to fill the rest of the row.
            d.width = 40;
            slider.setPreferredSize( d );
            c.weightx = 1;
            add( slider, c );

            slider.addChangeListener( changeListener );

        }

        public void updatePanel()
        {
            adjustingControls = true;

            Object leading = owner.selectionModel.getLeadingSelection();

            // A selection that does not have transparency leaves the slider at its last value.
            if ( leading != null && leading instanceof HasTransparency ) {
                float alpha = ( (HasTransparency) leading ).getAlpha();

                // Rounds to the nearest step, e.g. alpha 0.376 gives 37.6 + 0.5 = 38.1, cast to
                // 38.
                slider.setValue( (int) ( alpha * 100.0f + 0.5 ) );
            }

            adjustingControls = false;
        }

    }

    /**
     * Declared after strings and both event-key listeners, which the SimplePanel constructor uses;
     * field initializers run in source order.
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
        simplePanel.updatePanel();
    }

    /**
     * Time of the last press, null until the slider is first pressed with the mouse or a key.
     */
    Object eventKey;

}
