/*
 * Describes BMP export, which has no options: its panel shows only a level-dependent description
 * above a separator and a filler. getSettings is not overridden, so the inherited version returns
 * null. getPanel and updatePanel build the panel lazily and then reuse it.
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
import javax.swing.SwingConstants;

public class BmpImageToolkitEditor extends AbstractToolkitEditor {
  
  String TITLE = "BMP"; //$NON-NLS-1$
  public BmpImageToolkitEditor(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  ImageToolkit toolkit;
  public String getTitle(){ return TITLE; }
  public String getDescription(){ 
    String r = null;
    // LEVEL_LOW picks the basic text; the full text is used at any other level or when that lookup
    // yields null.
    if(level == LEVEL_LOW){
      r = Messages.getString("ImageToolkitEditor.BMPDescriptionBasic"); //$NON-NLS-1$
    }
    if(r == null){
      r = Messages.getString("ImageToolkitEditor.BMPDescription"); //$NON-NLS-1$
    }
    return r;
  }
  public void setToolkit(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  public ImageToolkit getToolkit(){
    return toolkit;
  }
  

  /**
   * Toggled only inside SimplePanel.updatePanel; no listener in this class reads it.
   */
  boolean adjustingValues = false;
  SimplePanel simplePanel;

  static class SimplePanel extends JPanel{
    
    JTextArea description;
    final BmpImageToolkitEditor owner;
    
    public SimplePanel(BmpImageToolkitEditor editor){
      super(new GridBagLayout());
      owner = editor;
      
      
      // The description text is fixed when the panel is built, so a later setLevel doesn't change
      // a panel that already exists.
      description = new JTextArea(owner.getDescription());
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog",Font.PLAIN,12);
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat("dialog.font.size",12));
      description.setFont(font);
      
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
      
      // The filler JPanel in row 2 takes all the extra vertical space (weighty 1), which keeps the
      // description and separator at the top.
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy ++;
      gbc.weighty = 1;
      add(new JPanel(),gbc);
      
    }
    
    public void updatePanel(){
      owner.adjustingValues = true;
      owner.adjustingValues = false;
    }

  }
  
  /**
   * Casts fileType, so it must be a non-null String; the result is true only for "BMP".
   */
  public boolean shouldShow(){
    Object obj = getFileType();
    return ((String)obj).equals(getTitle());
  }
  /**
   * Returns the same instance on every call; getSimplePanel returns null, so only the full
   * settings dialog can be shown.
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
   * Unlike the base class, accepts every level, including LEVEL_LOW.
   */
  public boolean supportsLevel(int level){
    return true;
  }

}
