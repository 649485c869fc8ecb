/*
 * Lets the user set the printed width and height of TIFF output, in inches or centimetres,
 * optionally keeping the source's aspect ratio. setPaintable records the source's pixel size and
 * resolution. updatePanel loads the stored settings from the roaming preferences into the owner's
 * fields and widgets. The nested panel's listeners rewrite those fields as the user edits, and
 * getSettings writes them back under keys prefixed "tiffimagetoolkit.". Panel and editor share all
 * state through the owner's fields, with adjustingValues marking writes made by code so the
 * listeners skip them, and calculateFileSize estimates the output size from the same fields.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.image.editors.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the TIFF image output settings (printing size and units).
 */
public class QTTiffImageToolkitEditor extends AbstractToolkitEditor {

    String                 TITLE                    = "TIFF"; //$NON-NLS-1$
    String                 DESC                     = Messages
                                                            .getString("ImageToolkitEditor.QTTIFFDescription"); //$NON-NLS-1$
    String                 PRINTING                 = Messages
                                                            .getString("ImageToolkitEditor.PrintingSizeLabel"); //$NON-NLS-1$
    String                 WIDTHLABEL               = Messages
                                                            .getString("ImageToolkitEditor.WidthLabel"); //$NON-NLS-1$
    String                 HEIGHTLABEL              = Messages
                                                            .getString("ImageToolkitEditor.HeightLabel"); //$NON-NLS-1$
    String                 UNITS                    = Messages
                                                            .getString("ImageToolkitEditor.UnitsLabel"); //$NON-NLS-1$
    String                 INCHES                   = Messages
                                                            .getString("ImageToolkitEditor.InchesUnit"); //$NON-NLS-1$
    String                 CMS                      = Messages
                                                            .getString("ImageToolkitEditor.CentimeterUnit"); //$NON-NLS-1$
    String                 CONSTRAIN                = Messages
                                                            .getString("ImageToolkitEditor.ConstraintProportionsLabel"); //$NON-NLS-1$
    ImageToolkit           toolkit;

    /**
     * Saved by getSettings as the preview flag; only setPreviewMode changes it.
     */
    boolean                previewMode              = false;
    Paintable              paintable                = null;
    /**
     * Shows at most three decimals in both size fields, so 1.23456 is shown as 1.235.
     */
    DecimalFormat          formatter                = new DecimalFormat(
                                                            "#.###");            //$NON-NLS-1$
    int                    maxWidth                 = 3000;
    int                    maxHeight                = 3000;
    double                 printwidth;
    double                 printheight;

    public QTTiffImageToolkitEditor(ImageToolkit toolk) {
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
    double  printres     = -1;
    /**
     * Whether an edit to one size also rescales the other; mirrors the constrain check box.
     */
    boolean proportions  = true;
    /**
     * Unit of printwidth and printheight, holding the text of a combo box item; it stays null
     * until updatePanel or a unit selection sets it.
     */
    String  dimunits;
    /**
     * Resolution unit; it is loaded and saved unchanged, and no widget edits it.
     */
    String  resunits;
    /**
     * Set while code writes to the widgets (updatePanel, the change listener), so the listeners
     * ignore the events this causes.
     */
    boolean adjustingValues = false;

    /**
     * Built during field initialization, which runs in declaration order, so every field its
     * constructor reads (the label strings, DESC, CONSTRAIN, formatter, proportions) must be
     * declared above this line.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    /**
     * Source size in pixels from setPaintable; zero until then, and the proportional arithmetic
     * divides by it.
     */
    double      orgHeight   = 0;
    double      orgWidth    = 0;
    /**
     * Source resolution, used by updatePanel when the stored resolution is negative; setPaintable
     * takes it from a VisualCanvas.
     */
    double      orgResolution = 72;

    /**
     * 
     * A JPanel that lets the user configure the most basic settings of the Tiff
     * image output.
     * 
     */
    static class SimplePanel extends JPanel {

        FloatPanel  widthField;
        FloatPanel  heightField;
        JComboBox   units;
        JCheckBox   constrain;
        ChangeListener changeListener;
        ItemListener itemListener;
        final QTTiffImageToolkitEditor owner;

        private void addComboBoxItems(JComboBox compCom, String[] items) {
            compCom.removeAllItems();
            for (int i = 0; i < items.length; i++) {
                compCom.addItem(items[i]);
            }
        }

        public SimplePanel(QTTiffImageToolkitEditor ed) {
            super(new GridBagLayout());
            owner = ed;
            widthField = new FloatPanel(8, 0f, 3000f);
            heightField = new FloatPanel(8, 0f, 3000f);
            units = new JComboBox();
            constrain = new JCheckBox(owner.CONSTRAIN);
            // One listener serves both size fields and the check box, and it tells them apart by
            // the event source.
            changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    // Returns on events caused by its own setFloat calls below or by updatePanel,
                    // so width and height don't keep re-setting each other.
                    if (owner.adjustingValues)
                        return;
                    owner.adjustingValues = true;
                    Object obj = e.getSource();
                    if (obj == widthField) {
                        owner.printwidth = widthField.getFloat();
                        // The ratio is print units per source pixel: on a 600 by 400 source,
                        // typing width 3 gives ratio 0.005 and height 2.
                        double ratio = owner.printwidth
                                / ((double) owner.orgWidth);

                        if (owner.proportions) {
                            owner.printheight = ratio * owner.orgHeight;
                            heightField.setFloat((float) owner.printheight);
                        }
                    }
                    else if (obj == heightField) {
                        owner.printheight = heightField.getFloat();
                        double ratio = owner.printheight
                                / ((double) owner.orgHeight);

                        if (owner.proportions) {
                            owner.printwidth = ratio * owner.orgWidth;
                            widthField.setFloat((float) owner.printwidth);
                        }
                    }
                    else if (obj == constrain) {
                        // When the box is checked, width is kept and height is recomputed from it
                        // with the same ratio, e.g. width 3 on a 600 by 400 source gives 2.
                        owner.proportions = constrain.isSelected();
                        if (owner.proportions) {
                            owner.printheight = owner.printwidth
                                    / (double) owner.orgWidth
                                    * (double) owner.orgHeight;
                            heightField.setFloat((float) owner.printheight);
                        }
                    }
                    // Cleared before updatePreview so that later user edits are handled again.
                    owner.adjustingValues = false;
                    // Every edit ends by storing the settings and redoing the preview.
                    owner.updatePreview();
                }
            };
            // A unit change reaches this listener as a DESELECTED event for the old item followed
            // by a SELECTED event for the new one, so the size is converted on the first event and
            // the unit is recorded on the second.
            itemListener = new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    // From updatePanel, the stored size is already in the stored unit.
                    if (owner.adjustingValues)
                        return;
                    double mul = 1.0;

                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        // Factor 2.54 when the item being left is INCHES, 1/2.54 for any other
                        // item.
                        if (e.getItem() == owner.INCHES) {
                            mul = 2.54;
                        }
                        else {
                            mul = 1.0 / 2.54;
                        }

                        // Leaving inches with a width of 2 gives 5.08 cm, and leaving centimetres
                        // with 5.08 gives back 2 inches.
                        owner.printwidth *= mul;
                        owner.printheight *= mul;
                        widthField.setFloat((float) owner.printwidth);
                        heightField.setFloat((float) owner.printheight);
                    }
                    else if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Records the new unit, then stores the settings and redoes the preview;
                        // the values were already rescaled on the deselect.
                        owner.dimunits = (String) e.getItem();
                        owner.updatePreview();
                    }
                }
            };

            JLabel printingLabel = new JLabel(owner.PRINTING);
            JLabel unitsLabel = new JLabel(owner.UNITS);
            JLabel widthLabel = new JLabel(owner.WIDTHLABEL);
            JLabel heightLabel = new JLabel(owner.HEIGHTLABEL);
            // Adding to the empty box selects INCHES first; the listener is attached only
            // afterwards, so that first selection converts nothing.
            units.addItem(owner.INCHES);
            units.addItem(owner.CMS);
            units.addItemListener(itemListener);
            constrain.setSelected(owner.proportions);
            widthField.setNumberFormat(owner.formatter);
            heightField.setNumberFormat(owner.formatter);
            widthField.addChangeListener(changeListener);
            heightField.addChangeListener(changeListener);
            constrain.addChangeListener(changeListener);

            JTextArea description = new JTextArea(owner.DESC);
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setOpaque(false);
            description.setEditable(false);

            Font font = new Font("Dialog", Font.PLAIN, 12);

            // deriveFont(float) keeps Dialog and plain style and changes only the point size,
            // taken from the non-roaming dialog.font.size preference with 12 as the default.
            font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
                    "dialog.font.size", 12));
            description.setFont(font);

            Insets normalInsets = Editor.normalInsets;
            Insets separatorInsets = new Insets(5, 0, 15, 0);

            JSeparator s = new JSeparator(JSeparator.HORIZONTAL);

            // Add our elements to this panel in a ... ermm ... controlled
            // manner.
            GridBagConstraints gbc = new GridBagConstraints();

            // Rows from the top are the description and separator across both columns, the
            // printing heading, then units, width and height with right-aligned labels in column 0
            // and controls in column 1, then the check box.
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

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.insets = normalInsets;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            add(printingLabel, gbc);

            gbc.gridwidth = 1;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            add(unitsLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            add(units, gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            add(widthLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            add(widthField, gbc);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy++;
            add(heightLabel, gbc);
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            add(heightField, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            add(constrain, gbc);

            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridy++;
            // The empty panel in the last row takes all spare vertical space, which keeps the
            // controls at the top.
            gbc.weighty = 1.0;
            add(new JPanel(), gbc);

            this.units.setToolTipText(Messages
                    .getString("TiffImageToolkitEditor.UnitsTip")); //$NON-NLS-1$

            this.widthField
                    .setToolTipText(Messages
                            .getString("TiffImageToolkitEditor.WidthTip")); //$NON-NLS-1$

            this.heightField
                    .setToolTipText(Messages
                            .getString("TiffImageToolkitEditor.HeightTip")); //$NON-NLS-1$

            this.constrain
                    .setToolTipText(Messages
                            .getString("TiffImageToolkitEditor.ContrainTip")); //$NON-NLS-1$

        }

        /**
         * Must run after setPaintable, because a missing stored size defaults to the source size
         * divided by the resolution, e.g. 720 pixels at 72 gives 10.
         */
        public void updatePanel() {
            owner.adjustingValues = true;
            owner.printres = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
                    + TiffImageToolkit.TIFF_RESOLUTION, 72);
            
            owner.printwidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
                    + TiffImageToolkit.TIFF_WIDTH, (float)(owner.orgWidth / owner.printres));
            owner.printheight = PreferenceManager.roaming.getFloat("tiffimagetoolkit."
                    + TiffImageToolkit.TIFF_HEIGHT, (float)(owner.orgHeight / owner.printres));
            owner.dimunits = PreferenceManager.roaming.getString("tiffimagetoolkit."
                    + TiffImageToolkit.TIFF_DIMENSION_UNIT, owner.INCHES);
            owner.resunits = PreferenceManager.roaming.getString("tiffimagetoolkit."
                    + TiffImageToolkit.TIFF_RESOLUTION_UNIT, owner.INCHES);
            // This key spelling must stay identical to the one getSettings writes, or the setting
            // won't round-trip.
            owner.proportions = PreferenceManager.roaming.getBoolean("tiffimagetoolkit.contrainproportions", true);
            
            widthField.setFloat((float)owner.printwidth);
            heightField.setFloat((float)owner.printheight);
            
            // Only a negative resolution is replaced; a missing one has already become 72 from the
            // default above.
            if (owner.printres < 0) {
                owner.printres = owner.orgResolution;
            }
                
            // Selecting the stored unit fires the item listener, which leaves the stored size alone
            // while adjustingValues is set.
            units.setSelectedItem(owner.dimunits);
            constrain.setSelected(owner.proportions);
            
            owner.adjustingValues = false;
            
        }
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#shouldShow()
     */
    public boolean shouldShow() {
        // Shown only when the inherited file type equals this editor's title; getFileType must
        // return a String for the cast to succeed.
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

    /*
     * @see com.t4l.image.editors.ToolkitEditor#getSettings()
     */
    public Object getSettings() {
        // Each field goes under the same "tiffimagetoolkit." keys that updatePanel reads, and the
        // method returns that prefix without its trailing dot.
        PreferenceManager.roaming.setBoolean("tiffimagetoolkit."+TiffImageToolkit.TIFF_PREVIEW, previewMode);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit."+TiffImageToolkit.TIFF_WIDTH, (float)printwidth);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit."+TiffImageToolkit.TIFF_HEIGHT, (float)printheight);
        PreferenceManager.roaming.setString("tiffimagetoolkit."+TiffImageToolkit.TIFF_DIMENSION_UNIT, dimunits);
        PreferenceManager.roaming.setFloat("tiffimagetoolkit."+TiffImageToolkit.TIFF_RESOLUTION, (float)printres);
        PreferenceManager.roaming.setString("tiffimagetoolkit."+TiffImageToolkit.TIFF_RESOLUTION_UNIT, resunits);
        PreferenceManager.roaming.setBoolean("tiffimagetoolkit.contrainproportions", proportions);
        return "tiffimagetoolkit";
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#setPreviewMode(boolean)
     */
    public void setPreviewMode(boolean mode) {
        previewMode = mode;
    }

    /*
     * @see com.t4l.image.editors.AbstractToolkitEditor#setPaintable(com.t4l.awt.Paintable)
     */
    public void setPaintable(Paintable paintable) {
        // A null paintable is stored, but the previous source size and resolution are kept.
        this.paintable = paintable;
        if (paintable != null) {
            orgWidth = (double)paintable.getWidth();
            orgHeight = (double)paintable.getHeight();
            if (paintable instanceof VisualCanvas) {
                // The int cast truncates, so a resolution of 96.7 is stored as 96.
                orgResolution = (int)((VisualCanvas)paintable).getResolution();
            } 
            
        }
    }

    /**
     * Estimates the byte count at three bytes per pixel: 2 by 3 inches at 72 dpi gives 144 x 216 x
     * 3 = 93312. dimunits must already be set, as updatePanel does.
     */
    public int calculateFileSize() {
        float width = (float)printwidth;
        float height = (float)printheight;
        float dpi = (float)printres;
        float cdepth = 3;
        
        if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
            // 0.393700787 is 1/2.54; width and height are scaled by it to inches, printres is
            // already per inch.
            width = (float)(printwidth * .393700787);
            height = (float)(printheight * .393700787);
        }

        float pixWidth = width * dpi;
        float pixHeight = height * dpi;
        float fileSize = pixWidth * pixHeight * cdepth;

        // The cast drops any fractional byte.
        return(int)fileSize;
    }
}
