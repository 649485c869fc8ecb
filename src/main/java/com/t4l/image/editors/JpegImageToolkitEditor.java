/*
 * Builds the JPEG export options panel, where a quality combo box and a 0 to 100 slider both edit
 * one compression value. That value is kept on the editor in slider units. Building the panel
 * converts the stored preference into slider units, and getSettings converts it back, saves it and
 * returns it as an integer string. The two controls keep each other in step through two guard
 * flags. updatingChooser keeps chooser updates from overwriting compression, and adjustingValues
 * keeps programmatic slider moves from firing change events. getPanel and getSimplePanel return
 * the same lazily built panel and differ only in whether the description shows.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JpegImageToolkitEditor extends AbstractToolkitEditor {
  String TITLE = "JPG";
  
  String QUALITY = Messages.getString("ImageToolkitEditor.QualityLabel");
  
  String SMALL_FILE = Messages
      .getString("ImageToolkitEditor.SmallFileInformationLabel");
  
  String LARGE_FILE = Messages
      .getString("ImageToolkitEditor.LargeFileInformationLabel");
  
  String BEST = Messages.getString("ImageToolkitEditor.BestQualityLabel");
  
  String HIGH = Messages.getString("ImageToolkitEditor.HighQualityLabel");
  
  String MEDIUM = Messages.getString("ImageToolkitEditor.MediumQualityLabel");
  
  String LOW = Messages.getString("ImageToolkitEditor.LowQualityLabel");
  
  ImageToolkit toolkit;
  
  /**
   * Held in slider units, not preference units; SimplePanel's constructor and getSettings convert
   * between the two.
   */
  float compression;
  
  public JpegImageToolkitEditor(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }
  
  public String getTitle() {
    return TITLE;
  }
  
  public String getDescription() {
    // When level is 2 the basic text is tried first; a null or empty result falls back to the full
    // description.
    String r = null;
    if (level == 2)
      r = Messages.getString("ImageToolkitEditor.JPGDescriptionBasic");
    if (r == null || r.length() == 0)
      r = Messages.getString("ImageToolkitEditor.JPGDescription");
    return r;
  }
  
  public void setToolkit(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }
  
  public ImageToolkit getToolkit() {
    return toolkit;
  }
  
  /**
   * Set while updatePanel moves the slider, so the slider listener skips fireChangeEvent.
   */
  boolean adjustingValues = false;
  
  SimplePanel simplePanel;
  
  static class SimplePanel extends JPanel {
    JSlider slider;
    
    JComboBox qualityChooser;
    
    JTextArea description;
    
    JSeparator separator;
    
    boolean showDescription;
    
    /**
     * True while updateQualityChooser selects an item, so the item listener neither overwrites
     * compression nor fires an event.
     */
    boolean updatingChooser = false;
    
    final JpegImageToolkitEditor owner;
    
    public boolean isShowDescription() {
      return showDescription;
    }
    
    public void setShowDescription(boolean showDescription) {
      // The description and its separator are hidden or shown together.
      this.showDescription = showDescription;
      description.setVisible(showDescription);
      separator.setVisible(showDescription);
    }
    
    public SimplePanel(JpegImageToolkitEditor editor) {
      super(new GridBagLayout());
      this.owner = editor;
      showDescription = true;
      description = new JTextArea(editor.getDescription());
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog", Font.PLAIN, 12);
      // The text size comes from the non-roaming preference and defaults to 12.
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
          "dialog.font.size", 12f));
      description.setFont(font);
      slider = new JSlider(0, 100);
      slider
          .setToolTipText(Messages
              .getString("JpegImageToolkitEditor.CompressionSliderTip"));
      float scalecompresssion = PreferenceManager.roaming.getFloat(
          "jpegimagetoolkit.jpegFrameExport.compression", 80f);
      // stored preference is mapped onto the slider scale
      editor.compression = (float) (scalecompresssion * 1.35 - 35.0);
      slider.setValue((int) editor.compression);
      String[] items = {editor.BEST, editor.HIGH, editor.MEDIUM, editor.LOW};
      qualityChooser = new JComboBox(items);
      qualityChooser
          .setToolTipText(Messages
              .getString("JpegImageToolkitEditor.CompressionMenuTip"));
      // Selects the level for the starting value, so 73 picks HIGH. The item listener runs with
      // updatingChooser set, so it only calls getSettings.
      updateQualityChooser();
      slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          JSlider slider = (JSlider) evt.getSource();
          // Acts only once the knob is released, so a drag does not fire a stream of events.
          if (!slider.getValueIsAdjusting()) {
            int compression = (int) slider.getValue();
            owner.compression = compression;
            updateQualityChooser();
            // Values under 3 are raised to 3. The setValue call re-enters this listener with 3
            // before the outer call carries on.
            if (owner.compression < 3.0) {
              slider.setValue(3);
              owner.compression = 3;
              updateQualityChooser();
            }
            // Skipped when updatePanel moved the slider, because the chooser has already fired its
            // own event.
            if (!owner.adjustingValues)
              owner.fireChangeEvent(evt);
          }
        }
      });
      qualityChooser.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Deselection and selection events both arrive here, so the item reported last decides
          // the value.
          Object item = e.getItem();
          float compression;
          boolean changed = false;
          // The preset values are in slider units and match the upper bound of each band in
          // updateQualityChooser, so the chooser stays on the item just picked.
          if (item == null || item.equals(owner.BEST)) {
            compression = 100f;
            changed = true;
          } else if (item.equals(owner.LOW)) {
            compression = 20f;
            changed = true;
          } else if (item.equals(owner.MEDIUM)) {
            compression = 50f;
            changed = true;
          } else if (item.equals(owner.HIGH)) {
            compression = 80f;
            changed = true;
          } else {
            compression = 80f;
            changed = true;
          }
          if (changed) {
            if (!updatingChooser)
              owner.compression = compression;
            // Saves compression to preferences, even during programmatic chooser updates.
            owner.getSettings();
            if (!owner.adjustingValues && !updatingChooser) {
              // Moves the slider to the chosen level. For example, MEDIUM sets 50, which
              // getSettings stores as (50 + 35) / 1.35 ≈ 62.96.
              updatePanel();
              owner.fireChangeEvent(new ChangeEvent(e.getItem()));
            }
          }
        }
        
      });
      Insets normalInsets = Editor.normalInsets;
      Insets separatorInsets = new Insets(5, 0, 15, 0);
      separator = new JSeparator(JSeparator.HORIZONTAL);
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
      gbc.insets = normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 2;
      gbc.weightx = 0;
      add(new JLabel(editor.QUALITY), gbc);
      gbc.gridx = 1;
      gbc.weightx = 1;
      add(qualityChooser, gbc);
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 2;
      gbc.gridx = 0;
      gbc.gridy = 3;
      add(slider, gbc);
      // add quality information labels
      String[] labels = {editor.SMALL_FILE, editor.LARGE_FILE};
      gbc.gridy++;
      gbc.insets.top = 0;
      add(labelPanel(labels), gbc);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy++;
      gbc.weighty = 1.0;
      // The filler's weighty of 1 takes all spare height and keeps the controls at the top.
      add(new JPanel(), gbc);
    }
    
    /**
     * Lays the strings out in one row. The first is anchored west in column 0, the last is
     * anchored east in the next column, and any in between are centered. Equal weightx spreads
     * them across the width, and a single string is only anchored west.
     */
    private JPanel labelPanel(String[] strings) {
      JPanel p = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      for (int i = 0; i < strings.length; i++) {
        JLabel l = new JLabel(strings[i]);
        if (i == 0) {
          gbc.anchor = GridBagConstraints.WEST;
          gbc.gridx = 0;
        } else if (i == strings.length - 1) {
          gbc.anchor = GridBagConstraints.EAST;
          gbc.gridx++;
        } else {
          gbc.anchor = GridBagConstraints.CENTER;
          gbc.gridx++;
        }
        p.add(l, gbc);
      }
      return p;
    }
    
    /**
     * adjustingValues keeps the slider listener from firing, but the listener still copies the
     * value back and updates the chooser.
     */
    public void updatePanel() {
      owner.adjustingValues = true;
      slider.setValue((int) owner.compression);
      owner.adjustingValues = false;
    }
    
    final void updateQualityChooser() {
      updatingChooser = true;
      // Bands in slider units: up to 20 is LOW, up to 50 is MEDIUM, up to 80 is HIGH, and anything
      // above is BEST.
      if (owner.compression <= 20) {
        qualityChooser.setSelectedItem(owner.LOW);
      } else if (owner.compression <= 50) {
        qualityChooser.setSelectedItem(owner.MEDIUM);
      } else if (owner.compression <= 80) {
        qualityChooser.setSelectedItem(owner.HIGH);
      } else {
        qualityChooser.setSelectedItem(owner.BEST);
      }
      updatingChooser = false;
    }
    
  }
  
  public boolean shouldShow() {
    Object obj = getFileType();
    // The file type must be a String; a null one throws NullPointerException.
    return ((String) obj).equals(getTitle());
  }
  
  public JPanel getPanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    // Shares one panel with getSimplePanel, so whichever of the two is called last decides whether
    // the description shows.
    simplePanel.setShowDescription(true);
    return simplePanel;
  }
  
  public JPanel getSimplePanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    simplePanel.setShowDescription(false);
    return simplePanel;
  }
  
  public void updatePanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    simplePanel.updatePanel();
  }
  
  public boolean supportsLevel(int level) {
    return true;
  }
  
  public Object getSettings() {
    // Converts back to preference units, saves the result and returns it truncated to an integer.
    // For example, 73 gives "80" and 50 gives "62".
    float scalecompresssion = (float) ((compression + 35f) / 1.35);
    PreferenceManager.roaming.setFloat(
        "jpegimagetoolkit.jpegFrameExport.compression", scalecompresssion);
    return new StringBuffer().append((int) scalecompresssion).toString();
  }
  
  public Object getBestSettings() {
    // Stores and returns 100 without changing compression or the slider.
    float scalecompresssion = 100f;
    PreferenceManager.roaming.setFloat(
        "jpegimagetoolkit.jpegFrameExport.compression", scalecompresssion);
    return new StringBuffer().append((int) scalecompresssion).toString();
  }
  
  public Object clone() throws CloneNotSupportedException {
    // Only the toolkit carries over; the copy reads compression from the preference when its panel
    // is built.
    return new JpegImageToolkitEditor(toolkit);
  }
}
