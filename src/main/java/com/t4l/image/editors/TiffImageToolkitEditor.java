/*
 * Edits TIFF export settings: print width and height, their unit (inches or centimetres), print
 * resolution, and whether proportions stay locked. The editor keeps these values in shared fields.
 * Its nested panel builds the Swing controls and loads the values from roaming preferences in
 * updatePanel, and its listeners rewrite the fields on each edit and ask for a preview refresh.
 * getSettings writes the fields back under the same preference keys, setPaintable supplies the
 * source pixel size and resolution used to rescale print sizes, and calculateFileSize estimates
 * the output bytes from them. getPanel or getSimplePanel has to run before updatePanel.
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the print size, resolution and unit state for a TIFF export and hands out one lazily built
 * panel that edits it; values move between these fields, the panel's controls and the roaming
 * preferences.
 */
public class TiffImageToolkitEditor extends AbstractToolkitEditor {

  
  /**
   * Label strings are looked up from Messages once per instance at construction. Units are later
   * compared by identity with INCHES and CMS, so those exact String objects are the ones placed in
   * the units list.
   */
  String TITLE = "TIFF";
	String DESC = Messages.getString("ImageToolkitEditor.TIFFDescription");
	String PRINTING = Messages.getString("ImageToolkitEditor.PrintingSizeLabel");
	String WIDTHLABEL = Messages.getString("ImageToolkitEditor.WidthLabel");
	String HEIGHTLABEL = Messages.getString("ImageToolkitEditor.HeightLabel");
	String UNITS = Messages.getString("ImageToolkitEditor.UnitsLabel");
	String INCHES = Messages.getString("ImageToolkitEditor.InchesLabel");
	String CMS = Messages.getString("ImageToolkitEditor.CentimeterLabel");
	String DPI = Messages.getString("ImageToolkitEditor.DotsPerInchLabel");
	String DPCM = Messages.getString("ImageToolkitEditor.DotsPerCentimeterLabel");
	String RESOLTION = Messages.getString("ImageToolkitEditor.ResolutionLabel");
	String CONSTRAIN = Messages.getString("ImageToolkitEditor.ConstrainProportionsLabel");
	ImageToolkit toolkit;
  boolean previewMode = false;
  Paintable paintable = null;
	/**
	 * Shows at most three decimals, so 21.59 and 2.04 appear as typed in the size fields.
	 */
	DecimalFormat formatter = new DecimalFormat("#.###");
	int maxWidth = 3000;
	int maxHeight = 3000;
  
  /**
   * Print size in the current dimension unit, inches or centimetres.
   */
  double printwidth, printheight;
	/**
	 * Only the toolkit is taken here; sizes keep their defaults until setPaintable or updatePanel
	 * fills them.
	 */
	public TiffImageToolkitEditor(ImageToolkit toolkit) {
	  this.toolkit = toolkit;
  }

	/**
	 * Returns a fresh editor that shares the same toolkit; sizes, units and the panel are not
	 * carried over.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new TiffImageToolkitEditor(toolkit);
	}

	public String getTitle() {
		return TITLE;
	}

	public String getDescription() {
		return DESC;
	}

	public void setToolkit(ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}
  /**
   * Print resolution in dots per inch; -1 means not loaded yet, and updatePanel then falls back to
   * orgResolution.
   */
  double printres = -1d;
  /**
   * When true, editing one size rescales the other by the current width-to-height ratio.
   */
  boolean proportions = true;
  /**
   * Holds the INCHES or CMS label object itself, which the listeners test with ==.
   */
  String dimunits;
  /**
   * The panel's listeners do not change this; it is loaded in updatePanel and stored again by
   * getSettings.
   */
  String resunits;
  /**
   * Set while code writes to the fields, so the listeners ignore events it caused itself.
   */
  boolean adjustingValues = false;
  /**
   * Settings form laid out with GridBagLayout. It reads and writes its editor's fields directly
   * and relies on the editor's adjustingValues flag to tell user edits apart from its own updates.
   */
  static class SimplePanel extends JPanel {
    FloatPanel widthField;
    FloatPanel heightField;
    JComboBox resolutions;
    /**
     * Both label arrays list the same four positions, highest first, so an index picked in one
     * unit maps to the matching entry in the other. For example, index 1 is 300 dots per inch or
     * 120 dots per centimetre.
     */
    String[] standardRes;
    String[] metricRes;
    JComboBox units;
    JCheckBox constrain;
    JTextArea description;
    JSeparator separator;
    boolean showDescription;
    ChangeListener changeListener;
    ItemListener itemListener;
    final TiffImageToolkitEditor editor;
    
    
    
    /**
     * @return Returns the showDescription.
     */
    public boolean isShowDescription() {
      return showDescription;
    }

    /**
     * Only shows description if show is true
     * @param showDescription The showDescription to set.
     */
    public void setShowDescription(boolean showDescription) {
      this.showDescription = showDescription;
      // The separator is hidden as well, so no empty rule is left above the size controls.
      this.description.setVisible(showDescription);
      this.separator.setVisible(showDescription);
    }

    /**
     * Emptying and refilling the box changes its selection, so any item listener on it receives
     * events unless adjustingValues is set.
     */
    final void addComboBoxItems(JComboBox b, String[] s) {
      b.removeAllItems();
      for (int i=0; i<s.length; i++) {
        b.addItem(s[i]);
      }
    }
    /**
     * Saves and restores the flag rather than clearing it, so a listener that already set it stays
     * shielded until that listener finishes.
     */
    private void showSizes() {
      boolean wasAdjusting = editor.adjustingValues;
      editor.adjustingValues = true;
      widthField.setFloat((float) editor.printwidth);
      heightField.setFloat((float) editor.printheight);
      editor.adjustingValues = wasAdjusting;
    }
    public SimplePanel(TiffImageToolkitEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
      // Sizes accept 0 to 3000 in the current unit.
      widthField = new FloatPanel(8, 0f, 3000f);
      heightField = new FloatPanel(8, 0f, 3000f);
      resolutions = new JComboBox();
      this.standardRes = new String[] {new StringBuffer("600 ").append(editor.DPI).toString(), new StringBuffer("300 ").append(editor.DPI).toString(), new StringBuffer("150 ").append(editor.DPI).toString(), new StringBuffer("72 ").append(editor.DPI).toString()};
      this.metricRes = new String[] {new StringBuffer("200 ").append(editor.DPCM).toString(), new StringBuffer("120 ").append(editor.DPCM).toString(), new StringBuffer("60 ").append(editor.DPCM).toString(), new StringBuffer("28 ").append(editor.DPCM).toString()};
      units = new JComboBox();
      constrain = new JCheckBox(editor.CONSTRAIN);
      showDescription = true;
      // Runs on edits to the width or height field and on changes to the constrain box.
      changeListener = new ChangeListener() {
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
         */
        public void stateChanged(ChangeEvent e) {
          if (editor.adjustingValues || editor == null)
            return;
          JComponent src = (JComponent) e.getSource();
          editor.adjustingValues = true;
          // The ratio is taken before either size changes. For example, 8.5 by 11 gives about
          // 0.773, so typing a width of 17 sets the height to 17 / 0.773 = 22.
          double ratio = (editor.printwidth) / (editor.printheight);
          if (src == widthField) {
            editor.printwidth = widthField.getFloat();
            if (editor.proportions) {
              editor.printheight = editor.printwidth / ratio;
              // Writing the other field fires this listener again; adjustingValues, set above,
              // makes that nested call return at once.
              heightField.setFloat((float) editor.printheight);
            }
          }
          else if (src == heightField) {
            editor.printheight = heightField.getFloat();
            if (editor.proportions) {
              editor.printwidth = editor.printheight * ratio;
              widthField.setFloat((float) editor.printwidth);
            }
          }
          else if (src == constrain) {
            // A check box raises change events for any button-model change, such as rollover, so
            // the flag is simply read again from the box each time.
            editor.proportions = constrain.isSelected();
          }
          editor.adjustingValues = false;
          SimplePanel.this.editor.updatePreview();
        }
      };
      // Handles both lists: a unit change converts the print size, and a resolution change
      // rescales the print size while keeping the pixel count.
      itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // From updatePanel, the stored sizes and resolution are already in the stored unit.
          if (editor.adjustingValues)
            return;
          if (e.getSource() == units) {
            if (!e.getItem().equals(editor.dimunits)) {
              editor.dimunits = (String) e.getItem();
              // The position is kept so that the same step of the resolution list stays chosen in
              // the new unit.
              int selindex = resolutions.getSelectedIndex();
              // Identity tests work here because the units list holds exactly the INCHES and CMS
              // objects.
              if (e.getItem() == editor.INCHES) {
                addComboBoxItems(resolutions, standardRes);
              }
              else if (e.getItem() == editor.CMS) {
                addComboBoxItems(resolutions, metricRes);
              }
              resolutions.setSelectedIndex(selindex);
              
              // Print size is worked out again from the pixel size at the current resolution, in
              // the old unit (refilling the list above reset the pixel size from it), then turned
              // into the new unit.
              editor.printwidth = editor.orgWidth / editor.orgResolution;
              editor.printheight = editor.orgHeight / editor.orgResolution;
              // For example, 612 pixels at 72 dots per inch gives 8.5, which becomes 21.59 in
              // centimetres; switching back divides by 2.54.
              if (editor.dimunits == editor.CMS) {
                editor.printwidth *= 2.54d;
                editor.printheight *= 2.54d;
              }
              else {
                editor.printwidth /= 2.54d;
                editor.printheight /= 2.54d;
              }
              showSizes();
              editor.updatePreview();
            }
          }
          else if (e.getSource() == resolutions) {
            if (e.getItemSelectable() == resolutions) {
              // Reads the current selection instead of the event's item, so the deselect and
              // select events of one change both see the new index; the second run leaves the
              // sizes as they are.
              int selected = resolutions.getSelectedIndex();
              // The index order matches standardRes; -1 (nothing selected) falls back to
              // orgResolution.
              editor.printres = selected == -1 ? -1d : new double[] {600d, 300d, 150d, 72d}[selected];
              if (editor.printres == -1)
                editor.printres = editor.orgResolution;
              else {
                // For centimetres, the inch value is swapped for the metric entry at the same
                // position, so 300 becomes 120.
                switch ((int) editor.printres) {
                case 150:
                  if (editor.dimunits == editor.INCHES)
                    editor.printres = 150d;
                  else if (editor.dimunits == editor.CMS)
                    editor.printres = 60d;
                  break;
                case 72:
                  if (editor.dimunits == editor.INCHES)
                    editor.printres = 72d;
                  else if (editor.dimunits == editor.CMS)
                    editor.printres = 28d;
                  break;
                case 300:
                  if (editor.dimunits == editor.INCHES)
                    editor.printres = 300d;
                  else if (editor.dimunits == editor.CMS)
                    editor.printres = 120d;
                  break;
                case 600:
                  if (editor.dimunits == editor.INCHES)
                    editor.printres = 600d;
                  else if (editor.dimunits == editor.CMS)
                    editor.printres = 200d;
                  break;
                default:
                  editor.printres = editor.orgResolution;
                  if (editor.dimunits == editor.INCHES) {
                    addComboBoxItems(resolutions, standardRes);
                  }
                  else if (editor.dimunits == editor.CMS) {
                    addComboBoxItems(resolutions, metricRes);
                  }
                }
              }
              // Metric values are turned into dots per inch so that printres is kept per inch: 120
              // becomes 304.8.
              if (editor.dimunits != editor.INCHES) {
                editor.printres = editor.printres * 2.54d;
              }
              if (editor.printres != 3239404d && editor.printres != 1739404d) {
                // Keeps the pixel count fixed: the current print size times the old resolution
                // gives pixels, which are then divided by the new resolution. For example, 8.5
                // inches at 72 is 612 pixels, so picking 300 gives 2.04 inches.
                editor.orgWidth = editor.printwidth * editor.orgResolution;
                editor.orgHeight = editor.printheight * editor.orgResolution;
                editor.orgResolution = editor.printres;
                editor.printwidth = editor.orgWidth / editor.orgResolution;
                editor.printheight = editor.orgHeight / editor.orgResolution;
                showSizes();
                editor.updatePreview();
              }
            }
          }
        }
      };
      JLabel printingLabel = new JLabel(editor.PRINTING);
      JLabel unitsLabel = new JLabel(editor.UNITS);
      JLabel widthLabel = new JLabel(editor.WIDTHLABEL);
      JLabel heightLabel = new JLabel(editor.HEIGHTLABEL);
      // The entries are added before the listener, so the automatic selection of the first entry
      // fires nothing into it.
      units.addItem(editor.INCHES);
      units.addItem(editor.CMS);
      units.addItemListener(itemListener);

      // Set before changeListener is attached below, so this initial state raises no edit.
      constrain.setSelected(editor.proportions);

      JLabel resolutionLabel = new JLabel(editor.RESOLTION);

      // Filled before the listener is attached, for the same reason as the units list.
      addComboBoxItems(resolutions, standardRes);
      resolutions.addItemListener(itemListener);
      
      widthField.setNumberFormat(editor.formatter);
      heightField.setNumberFormat(editor.formatter);

      widthField.addChangeListener(changeListener);
      heightField.addChangeListener(changeListener);
      constrain.addChangeListener(changeListener);

      description = new JTextArea(editor.DESC);
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      
      description.setEditable(false);
      // The base font is resized to the dialog.font.size value from the non-roaming preferences,
      // or 12 if that value is absent.
      Font font = new Font("Dialog", Font.PLAIN, 12);
      font = font.deriveFont((float)PreferenceManager.nonroaming.getFloat("dialog.font.size", 12f));
      description.setFont(font);
      
      Insets normalInsets = Editor.normalInsets;
      // The extra space below the separator sets it apart from the first row of settings.
      Insets separatorInsets = new Insets(5, 0, 15, 0);
      
      separator = new JSeparator(SwingConstants.HORIZONTAL);

      // Rows from the top: the description and separator span both columns, then the heading, then
      // label and control pairs for units, width, height and resolution, then the constrain box.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 2;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = normalInsets;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      add(description, gbc);
      gbc.insets = separatorInsets;
      gbc.gridy = 1;
      add(separator, gbc);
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
      gbc.anchor = GridBagConstraints.EAST;
      add(resolutionLabel, gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      add(resolutions, gbc);

      gbc.gridx = 0;
      gbc.gridy++;
      gbc.gridwidth = 2;
      add(constrain, gbc);

      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy++;

      gbc.weighty = 1d;
      // An empty panel that takes all the vertical weight pushes the rows to the top.
      add(new JPanel(), gbc);
      
      units.setToolTipText(Messages.getString("TiffImageToolkitEditor.UnitsTip"));
      widthField.setToolTipText(Messages.getString("TiffImageToolkitEditor.WidthTip"));
      heightField.setToolTipText(Messages.getString("TiffImageToolkitEditor.HeightTip"));
      resolutions.setToolTipText(Messages.getString("TiffImageToolkitEditor.ResolutionTip"));
      constrain.setToolTipText(Messages.getString("TiffImageToolkitEditor.ContrainTip"));
    }
    
    /**
     * Reads orgWidth, orgHeight and orgResolution, so values from setPaintable need to be in place
     * first for the defaults to match the source.
     */
    public void updatePanel() {
      // Suppresses the listeners while the fields and lists are filled from preferences.
      this.editor.adjustingValues = true;
      // Without a source size, 612 by 792 pixels is used, which at the default 72 dots per inch
      // gives 8.5 by 11.
      if (editor.orgWidth == 0)
        editor.orgWidth = 612;
      if (editor.orgHeight == 0)
        editor.orgHeight = 792;
      this.editor.printres = PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION).toString(), 72f);
      // The default print size is pixels divided by resolution, so it depends on the printres just
      // read.
      this.editor.printwidth = PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_WIDTH).toString(), (float)(editor.orgWidth / editor.printres));
      this.editor.printheight= PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_HEIGHT).toString(), (float)(editor.orgHeight / editor.printres));
      this.editor.dimunits = PreferenceManager.roaming.getString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_DIMENSION_UNIT).toString(), editor.INCHES);
      this.editor.resunits = PreferenceManager.roaming.getString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION_UNIT).toString(), editor.INCHES);
      this.editor.proportions = PreferenceManager.roaming.getBoolean("tiffimagetoolkit.contrainproportions", true);

      widthField.setFloat((float) editor.printwidth);
      heightField.setFloat((float) editor.printheight);
      if (editor.printres < 0)
        editor.printres = editor.orgResolution;
      // The shown size is at this resolution; a newly picked one rescales it from here.
      editor.orgResolution = editor.printres;
      // Maps a resolution to its list position, highest first as in standardRes, or as in
      // metricRes for its dots per inch (200 dots/cm is 508); any other value selects the last
      // entry.
      switch ((int) editor.printres) {
      case 600:
      case 508:
        resolutions.setSelectedIndex(0);
        break;
      case 300:
      case 304:
        resolutions.setSelectedIndex(1);
        break;
      case 150:
      case 152:
        resolutions.setSelectedIndex(2);
        break;
      default:
        resolutions.setSelectedIndex(3);
      }
      // A stored unit that is not in the list leaves the current selection unchanged, and that
      // selection then becomes the unit.
      units.setSelectedItem(editor.dimunits);
      // The listeners compare units by identity, so the list's own label replaces the stored copy.
      editor.dimunits = (String) units.getSelectedItem();
      // Refilling the list for the unit resets its selection, so the index chosen by the switch is
      // saved and restored.
      int selindex = resolutions.getSelectedIndex();
      if (editor.INCHES.equals(editor.dimunits)) {
        addComboBoxItems(resolutions, standardRes);
      }
      else if (editor.CMS.equals(editor.dimunits)) {
        addComboBoxItems(resolutions, metricRes);
      }
      resolutions.setSelectedIndex(selindex);
      constrain.setSelected(editor.proportions);
      this.editor.adjustingValues = false;
    }

  }

  /**
   * Built on first request and shared by getPanel and getSimplePanel.
   */
  SimplePanel simplePanel;
  /**
   * Source size in pixels and its resolution in dots per inch; zero sizes mean no source has been
   * set.
   */
  double orgHeight = 0, orgWidth = 0;
  double orgResolution = 72;

  /**
   * True only when the selected file type equals the title TIFF; the result of getFileType is cast
   * to String.
   */
  public boolean shouldShow() {
    Object obj = getFileType();
    return ((String)obj).equals(getTitle());
  }

  /**
   * Creates the panel on the first call; getSimplePanel may already have hidden the description on
   * this same instance.
   */
  public JPanel getPanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    return simplePanel;
  }

  /**
   * Returns the settings panel without its description.
   */
  public JPanel getSimplePanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    // The description is hidden on the shared panel, so a later getPanel call also returns it
    // without the description.
    simplePanel.setShowDescription(false);
    return simplePanel;
  }

  /**
   * simplePanel stays null until getPanel or getSimplePanel has run.
   */
  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /**
   * Stores the current values in the roaming preferences.
   */
  public Object getSettings() {
    PreferenceManager.roaming.setBoolean(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_PREVIEW)
        .toString(), this.previewMode);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_WIDTH)
        .toString(), (float)this.printwidth);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_HEIGHT)
        .toString(), (float)this.printheight);
    PreferenceManager.roaming.setString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_DIMENSION_UNIT).toString(),
        this.dimunits);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION).toString(),
        (float)this.printres);
    PreferenceManager.roaming.setString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION_UNIT).toString(), this.resunits);
    PreferenceManager.roaming.setBoolean("tiffimagetoolkit.contrainproportions", this.proportions);
  
    // The returned prefix names the key group the values were written under.
    return "tiffimagetoolkit";
  }

  public void setPreviewMode(boolean mode) {
    this.previewMode = mode;
  }

  /**
   * A null paintable keeps the earlier size and resolution. Only a VisualCanvas supplies a
   * resolution, truncated to a whole number; other sources keep the previous one, which starts at
   * 72.
   */
  public void setPaintable(Paintable paintable) {
    this.paintable = paintable;
    if (paintable != null) {
      orgWidth = paintable.getWidth();
      orgHeight = paintable.getHeight();
      if (paintable instanceof VisualCanvas) {
        orgResolution = (int) ((VisualCanvas) paintable).getResolution();
      }
    }
  }

  /**
   * Estimates the uncompressed size in bytes, assuming three bytes per pixel.
   */
  public int calculateFileSize() {
    // For example, 8.5 by 11 inches at 72 dots per inch is 612 by 792 pixels, which times 3 bytes
    // gives 1,454,112. The int cast drops the fraction, and a result beyond the int range clamps
    // to Integer.MAX_VALUE.
    float width = (float)printwidth;
    float height = (float)printheight;
    float dpi = (float)printres;
    float cdepth = 3;
    
    // In centimetres, size is scaled by 0.3937 to inches; the resolution is already per inch.
    if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
      width = (float)(printwidth * 0.393700787);
      height = (float)(printheight * 0.393700787);
    }
    
    float pixWidth = (width * dpi);
    float pixHeight = (height * dpi);
    float fileSize = (pixWidth * pixHeight * cdepth);
    return (int)fileSize;
  }
  

}
