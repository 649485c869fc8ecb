/*
 * Edits GIF export settings: the palette size, from 2 to 256 colors, and whether transparency is
 * kept. Both live in fields that the panel's slider and checkbox update. After each change,
 * getSettings writes them to roaming preferences, with the diffusion flag always false, and the
 * editor fires its listeners. One SimplePanel is built lazily and shared by getPanel,
 * getSimplePanel and updatePanel. Building it loads and clamps the stored preferences, and
 * updatePanel pushes the field values back into the controls while adjustingValues mutes their
 * listeners.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.image.editors.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GifImageToolkitEditor extends AbstractToolkitEditor {
  
  /**
   * Static and read only in the SimplePanel constructor, so it decides whether the checkbox
   * appears on panels built afterwards, in every instance.
   */
  static boolean transparencyOption = true;

  public static void setTransparencyOption(boolean b) {
    transparencyOption = b;
  }

  String TITLE = "GIF"; //$NON-NLS-1$
  String COLORDEPTH = Messages.getString("ImageToolkitEditor.ColorsLabel"); //$NON-NLS-1$
  String TRANS = Messages.getString("ImageToolkitEditor.TransparencyLabel"); //$NON-NLS-1$
  public GifImageToolkitEditor(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  /**
   * Returns a fresh editor that shares only the toolkit; the listeners, level, file type,
   * paintable, color tree, colors and panel all start over.
   */
  public Object clone() throws CloneNotSupportedException {
    return new GifImageToolkitEditor(toolkit);
  }
  public String getTitle(){ return TITLE; }
  public String getDescription(){ 
    String r = null;
    if(level == LEVEL_LOW){
      r = Messages.getString("ImageToolkitEditor.GIFDescriptionBasic"); //$NON-NLS-1$
    }
    if(r == null){
      r = Messages.getString("ImageToolkitEditor.GIFDescription"); //$NON-NLS-1$
    }
    return r;
  }
  public void setToolkit(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  public ImageToolkit getToolkit(){
    return toolkit;
  }
  Paintable paintable;
  public void setPaintable(Paintable paintable){
    if(this.paintable == paintable){
    }
    this.paintable = paintable;
  }
  
  /**
   * Kept within 2..256 by clamping, both when the preference is loaded and in the slider listener.
   */
  int colors = 256;
  boolean transparency= true;
  boolean adjustingValues = false;
  SimplePanel simplePanel;

  static class SimplePanel extends JPanel{
    JSlider slider;
    JLabel sliderLabel;
    JTextArea description;
    JCheckBox checkBox;
    JSeparator separator;
    final GifImageToolkitEditor owner;
    
    boolean showDescription;
    
    
    public boolean isShowDescription() {
      return showDescription;
    }
    public void setShowDescription(boolean showDescription) {
      // Hides or shows the description and separator together; their rows stay in the layout, but
      // GridBagLayout gives invisible components no space.
      this.showDescription = showDescription;
      description.setVisible(showDescription);
      separator.setVisible(showDescription);
    }    


    public SimplePanel(GifImageToolkitEditor editor){
      super(new GridBagLayout());
      owner = editor;
      showDescription = true;
      
      owner.transparency = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.transparency",true); //$NON-NLS-1$
      // Clamps the stored count, so a saved 1 becomes 2 and a saved 300 becomes 256; the default
      // is 256.
      owner.colors = Math.max(2,PreferenceManager.roaming.getInt("gifimagetoolkit.gifFrameExport.colors",256)); //$NON-NLS-1$
      owner.colors = Math.min(256,owner.colors);

      checkBox = new JCheckBox(owner.TRANS);
      checkBox.setSelected(owner.transparency);
      description = new JTextArea(owner.getDescription());
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog",Font.PLAIN,12);
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size",12));
      description.setFont(font);
      
      slider = new JSlider(2,256);
      slider.setValue(owner.colors);
      slider.setToolTipText(Messages.getString("GifImageToolkitEditor.ColorsSliderTip")); //$NON-NLS-1$

      slider.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          if(owner.adjustingValues)return;
          // The slider range is already 2..256; the clamp repeats the rule so that colors can
          // never leave that range.
          owner.colors = slider.getValue();
          owner.colors = Math.max(2,owner.colors);
          owner.colors = Math.min(256,owner.colors);
          // Persists the value first, then refreshes the label, then notifies, so listeners see
          // the new preferences.
          owner.getSettings();
          updateSliderLabel();
          owner.fireListeners(this);
        }
      });
      
      checkBox.setToolTipText(Messages.getString("ToolkitEditor.TransparencyCheckboxTip")); //$NON-NLS-1$
      checkBox.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          if(owner.adjustingValues)return;
          owner.transparency = checkBox.isSelected();
          owner.getSettings();
          owner.fireListeners(this);
        }
      });
      
      Insets normalInsets = Editor.normalInsets;
      Insets separatorInsets = new Insets(5,0,15,0);
      separator = new JSeparator(SwingConstants.HORIZONTAL);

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
      
      add(description,gbc);

      gbc.insets = separatorInsets;
      gbc.gridy = 1;
      add(separator,gbc);
      
      // Row 2 splits into a fixed-width label column and a slider column that takes the extra
      // width; the count label goes under the slider in row 3.
      gbc.insets = normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 2;
      gbc.weightx = 0;
      add(new JLabel(owner.COLORDEPTH),gbc);
      
      sliderLabel = new JLabel(""+ owner.colors); //$NON-NLS-1$
      Font font2 = sliderLabel.getFont();
      // Makes the count label two points smaller than the default label font, for example 12
      // becomes 10.
      sliderLabel.setFont(font2.deriveFont(font2.getSize2D() - 2));
      
      gbc.gridx = 1;
      gbc.weightx = 1;
      add(slider,gbc);
      gbc.gridy++;
      add(sliderLabel,gbc);

      gbc.gridx = 0;
      gbc.gridy ++;
      gbc.weightx = 1;
      gbc.gridwidth = 2;

      // When the option is on, the checkbox goes in row 4; the filler in row 5 absorbs the extra
      // height either way.
      if (transparencyOption)
        add(checkBox, gbc);

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy ++;
      gbc.weighty = 1;
      add(new JPanel(),gbc);
      
    }
    
    final void updateSliderLabel(){
      sliderLabel.setText(""+ owner.colors); //$NON-NLS-1$
    }
    
    public void updatePanel(){
      owner.adjustingValues = true;
      
      // While adjustingValues is set, the slider listener returns early, so the count label is not
      // refreshed here.
      slider.setValue(owner.colors);

      // A VisualCanvas paintable overrides transparency with the opposite of isFillActive, and the
      // new value is saved right away.
      if(owner.paintable != null && owner.paintable instanceof VisualCanvas){
        boolean t = !((VisualCanvas)owner.paintable).isFillActive();
        owner.transparency = t;
        owner.getSettings();
      }
      
      checkBox.setSelected(owner.transparency);
      owner.adjustingValues = false;
    }

  }
  
  public boolean shouldShow(){
    Object obj = getFileType();
    return ((String)obj).equals(getTitle());
  }
  public JPanel getPanel(){
    if(simplePanel == null){
      simplePanel = new SimplePanel(this);
    }
    return simplePanel;
  }
  /**
   * Turns the description off on the shared panel; getPanel never turns it back on, so later full
   * dialogs also lack it.
   */
  public JPanel getSimplePanel(){
    if(simplePanel == null){
      simplePanel = new SimplePanel(this);
    }
    simplePanel.setShowDescription(false);
    return simplePanel;
  }

  public void updatePanel(){
    if(simplePanel == null){
      simplePanel = new SimplePanel(this);
    }
    simplePanel.updatePanel();
  }
  public boolean supportsLevel(int level){
    return true;
  }
  public Object getSettings(){
    PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors",colors); //$NON-NLS-1$
    PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion",false); //$NON-NLS-1$
    PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency",transparency); //$NON-NLS-1$
        
    // Passes the color tree from setColorTree, which may still be null, and only when the toolkit
    // is a SuperGifImageToolkit.
    if(toolkit instanceof SuperGifImageToolkit){
      ((SuperGifImageToolkit)toolkit).setColorTree(this .tree);
    }
    return "gifimagetoolkit"; //$NON-NLS-1$
  }

  /**
   * Writes 256 colors and transparency on to the preferences without changing the fields or the
   * controls, so the next getSettings writes the field values back.
   */
  public Object getBestSettings(){
    PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors",256); //$NON-NLS-1$
    PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion",false); //$NON-NLS-1$
    PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency",true); //$NON-NLS-1$
    return "gifimagetoolkit"; //$NON-NLS-1$
  }

}
