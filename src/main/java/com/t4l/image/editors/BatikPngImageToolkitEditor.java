/*
 * Edits PNG export settings, which hold one value: whether the output keeps transparency. The
 * value lives in the transparency field, and getSettings persists it to the roaming preference
 * batikpngimagetoolkit.transparency. The panel calls getSettings whenever the checkbox changes and
 * then notifies listeners. getPanel or updatePanel builds the panel lazily, and building it loads
 * the stored preference. updatePanel then re-derives the value from a VisualCanvas paintable, with
 * adjustingValues muting the checkbox listener.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BatikPngImageToolkitEditor extends AbstractToolkitEditor {

  /**
   * Static, so it applies to every instance; it affects only panels built after it is set, because
   * the SimplePanel constructor decides whether the checkbox is added.
   */
  static boolean transparencyOption = true;

  public static void setTransparencyOption(boolean b) {
    transparencyOption = b;
  }

  String TITLE = "PNG"; //$NON-NLS-1$
  String TRANS = Messages.getString("ImageToolkitEditor.TransparencyLabel"); //$NON-NLS-1$
  
  public BatikPngImageToolkitEditor(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  ImageToolkit toolkit;
  public String getTitle(){ return TITLE; }
  /**
   * Uses the basic text only at LEVEL_LOW, and falls back to the full text at any other level or
   * when the basic lookup gives null.
   */
  public String getDescription(){ 
    String r = null;
    if(level == LEVEL_LOW){
      r = Messages.getString("ImageToolkitEditor.PNGDescriptionBasic"); //$NON-NLS-1$
    }
    if(r == null){r = Messages.getString("ImageToolkitEditor.PNGDescription"); //$NON-NLS-1$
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
    this.paintable = paintable;
  }
  
  boolean transparency= true;
  /**
   * True while updatePanel sets the checkbox, so the checkbox listener returns early instead of
   * persisting the value and firing listeners.
   */
  boolean adjustingValues = false;
  SimplePanel simplePanel;

  static class SimplePanel extends JPanel{
    
    JTextArea description;
    JCheckBox checkBox;
    final BatikPngImageToolkitEditor owner;
    
    public SimplePanel(BatikPngImageToolkitEditor editor){
      super(new GridBagLayout());
      owner = editor;
      
      owner.transparency = PreferenceManager.roaming.getBoolean("batikpngimagetoolkit.transparency",true); //$NON-NLS-1$
      checkBox = new JCheckBox(owner.TRANS);
      checkBox.setSelected(owner.transparency);
      checkBox.setToolTipText(Messages.getString("ToolkitEditor.TransparencyCheckboxTip")); //$NON-NLS-1$
      description = new JTextArea(owner.getDescription());
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog",Font.PLAIN,12);
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size",12));
      description.setFont(font);
      
      checkBox.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          // The event source passed on below is this ChangeListener, not the editor or the
          // checkbox.
          if(owner.adjustingValues)return;
          owner.transparency = checkBox.isSelected();
          owner.getSettings();
          owner.fireListeners(this);
        }
      });
      
      Insets normalInsets = Editor.normalInsets;
      Insets separatorInsets = new Insets(5,0,15,0);
      JSeparator s = new JSeparator(SwingConstants.HORIZONTAL);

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
      add(s,gbc);
      
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.weightx = 1;
      gbc.gridwidth = 2;

      // When the option is off, row 2 stays empty and the filler still goes to row 3, which keeps
      // the description at the top.
      if (transparencyOption)
        add(checkBox, gbc);

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy ++;
      gbc.weighty = 1;
      add(new JPanel(),gbc);
      
    }
    
    public void updatePanel(){
      owner.adjustingValues = true;
      
      // With a VisualCanvas paintable, transparency becomes the opposite of isFillActive (an
      // active fill gives false) and is stored at once; any other paintable keeps the current
      // value.
      if(owner.paintable != null && owner.paintable instanceof VisualCanvas){
        boolean t = !((VisualCanvas)owner.paintable).isFillActive();
        owner.transparency = t;
        owner.getSettings();
      }
      
      checkBox.setSelected(owner.transparency);
      owner.adjustingValues = false;
    }

  }
  
  /**
   * fileType must be a non-null String because it is cast here; the result is true only when it
   * equals "PNG".
   */
  public boolean shouldShow(){
    Object obj = getFileType();
    return ((String)obj).equals(getTitle());
  }
  /**
   * Returns the same instance on every call; getSimplePanel is not overridden, so settingsDialog
   * with allSettings false returns null for this editor.
   */
  public JPanel getPanel(){
    if(simplePanel == null){
      simplePanel = new SimplePanel(this);
    }
    return simplePanel;
  }
  public void updatePanel(){
    if(simplePanel == null){
      simplePanel = new SimplePanel(this);
    }
    simplePanel.updatePanel();
  }
  /**
   * Returns the preference key prefix as the settings token; the transparency value itself is only
   * written to the preference.
   */
  public Object getSettings(){
    PreferenceManager.roaming.setBoolean("batikpngimagetoolkit.transparency",transparency); //$NON-NLS-1$
    return "batikpngimagetoolkit"; //$NON-NLS-1$
  }
  public boolean preferredEncoder() { return true; }
  public boolean supportsLevel(int level){
    return true;
  }

}
