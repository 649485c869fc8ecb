/*
 * Supplies the PICT entry of the image export editors, a panel that shows only a fixed description
 * with no options to change. The panel is built once, when the editor is constructed, and getPanel
 * always returns that instance. The editor takes part in the shared editor contract through its
 * title, description, shouldShow and updatePanel, but it has no settings of its own.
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

public class PictImageToolkitEditor extends AbstractToolkitEditor {
  String TITLE = "PICT";
  
  String DESC = Messages.getString("ImageToolkitEditor.PICTDescription");
  
  ImageToolkit toolkit;
  
  public PictImageToolkitEditor(ImageToolkit toolkit) {
    this.toolkit = toolkit;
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
  
  boolean adjustingValues = false;
  
  /**
   * Built eagerly with this, so it relies on DESC being initialized first. Field initializers run
   * in textual order, and moving DESC below this line would hand the panel a null description.
   */
  SimplePanel simplePanel = new SimplePanel(this);
  
  static class SimplePanel extends JPanel {
    JTextArea description;
    
    final PictImageToolkitEditor owner;
    
    public SimplePanel(PictImageToolkitEditor editor) {
      super(new GridBagLayout());
      this.owner = editor;
      description = new JTextArea(editor.DESC);
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog", Font.PLAIN, 12);
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
          "dialog.font.size", 12f));
      description.setFont(font);
      Insets normalInsets = Editor.normalInsets;
      Insets separatorInsets = new Insets(5, 0, 15, 0);
      JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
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
      add(s, gbc);
      // The filler's weighty of 1 takes spare height, keeping the text at the top.
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy++;
      gbc.weighty = 1.0;
      add(new JPanel(), gbc);
    }
    
    public void updatePanel() {
      // There are no controls to sync, so the flag is only set and cleared.
      owner.adjustingValues = true;
      // nothing to update
      owner.adjustingValues = false;
    }
  }
  
  public boolean shouldShow() {
    Object obj = getFileType();
    // The file type must be a String; a null one throws NullPointerException.
    return ((String) obj).equals(getTitle());
  }
  
  public JPanel getPanel() {
    return simplePanel;
  }
  
  public void updatePanel() {
    simplePanel.updatePanel();
  }
}
