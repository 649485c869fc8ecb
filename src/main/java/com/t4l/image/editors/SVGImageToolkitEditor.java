/*
 * Provides the SVG entry among the image output editors, a panel that only shows a description
 * under a separator and has no settings to load or save. The editor also reports that its preview
 * matches the source and that it supports level 0 alone.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.resources.Messages;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * Editor for the SVG image output; shows only a description.
 */
public class SVGImageToolkitEditor extends AbstractToolkitEditor {

    String                 TITLE                    = "SVG"; //$NON-NLS-1$
    String                 DESC                     = Messages
                                                            .getString("ImageToolkitEditor.SVGDescription"); //$NON-NLS-1$
    ImageToolkit           toolkit;

    public SVGImageToolkitEditor(ImageToolkit toolk) {
        super();
        toolkit = toolk;
    }

    /* (non-Javadoc)
     * @see com.t4l.image.editors.ToolkitEditor#getTitle()
     */
    public String getTitle() {
        return TITLE;
    }

    /* (non-Javadoc)
     * @see com.t4l.image.editors.ToolkitEditor#getDescription()
     */
    public String getDescription() {
        return DESC;
    }

    /* (non-Javadoc)
     * @see com.t4l.image.editors.AbstractToolkitEditor#setToolkit(com.t4l.image.ImageToolkit)
     */
    public void setToolkit(ImageToolkit tools) {
        toolkit = tools;
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#getToolkit()
     */
    public ImageToolkit getToolkit() {
        return toolkit;
    }

    // UI data:
    boolean adjustingValues = false;

    /**
     * Built during field initialization after DESC, which the panel's constructor reads, so DESC
     * must stay declared above it.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    /**
     * 
     * A JPanel that lets the user configure the most basic settings of the SVG
     * image output.
     * 
     */
    static class SimplePanel extends JPanel {

        JTextArea  description;
        final SVGImageToolkitEditor owner;

        public SimplePanel(SVGImageToolkitEditor ed) {
            super(new GridBagLayout());
            owner = ed;
            description = new JTextArea(owner.DESC);
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setOpaque(false);
            description.setEditable(false);

            Font font = new Font("Dialog", Font.PLAIN, 12);

            // deriveFont(float) changes only the point size, taken from the non-roaming
            // dialog.font.size preference, which defaults to 12.
            font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
                    "dialog.font.size", 12));
            description.setFont(font);

            Insets normalInsets = Editor.normalInsets;
            Insets separatorInsets = new Insets(5, 0, 15, 0);

            JSeparator s = new JSeparator(JSeparator.HORIZONTAL);

            // Add our elements to this panel in a ... ermm ... controlled
            // manner.
            GridBagConstraints gbc = new GridBagConstraints();

            // Description and separator span both columns; the empty panel added last takes all
            // spare height, keeping them at the top.
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridheight = 1;
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = normalInsets;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 0;
            add(description, gbc);

            gbc.insets = separatorInsets;
            gbc.gridy = 1;
            add(s, gbc);

            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridy++;
            gbc.weighty = 1.0;
            add(new JPanel(), gbc);

        }

        /**
         * There is nothing to load, so the flag is only set and then cleared.
         */
        public void updatePanel() {
            owner.adjustingValues = true;
     
            owner.adjustingValues = false;
            
        }
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#shouldShow()
     */
    public boolean shouldShow() {
        // Shown only when the inherited file type equals the title "SVG"; getFileType must return
        // a String for the cast to succeed.
        Object obj = getFileType();
        return ((String) obj).equals(getTitle());
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#getPanel()
     */
    public JPanel getPanel() {
        return simplePanel;
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#updatePanel()
     */
    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /* (non-Javadoc)
     * @see com.t4l.image.editors.AbstractToolkitEditor#previewSameAsSource()
     */
    public boolean previewSameAsSource() {
        // Fixed at true for SVG output, whatever the settings.
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.t4l.editor.Editor#supportsLevel(int)
     */
    public boolean supportsLevel(int level) {
        // Level 0 returns true and every other level returns false.
        if (level == (int)0)
            return true;
        else
            return false;
    }
    

}
