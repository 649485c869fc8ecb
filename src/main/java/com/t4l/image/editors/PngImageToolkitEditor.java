/*
 * Supplies the PNG export editor, whose panel offers one transparency check box. The choice is
 * kept in the transparency field and persisted under a roaming preference. Building the panel
 * loads that preference. User changes update the field and fire change events, and updatePanel can
 * override the value from the attached paintable when it is a VisualCanvas. getSettings saves the
 * current value and returns a fixed key string.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PngImageToolkitEditor extends AbstractToolkitEditor {
  /**
   * Read only while a panel is being built. A panel made before setTransparencyOption(false) keeps
   * its check box.
   */
  static boolean transparencyOption = true;
  
  public static void setTransparencyOption(boolean b) {
    transparencyOption = b;
  }
  
  String TITLE = "PNG";
  
  String TRANS = Messages.getString("ImageToolkitEditor.TransparencyLabel");
  
  ImageToolkit toolkit;
  
  Paintable paintable;
  
  public PngImageToolkitEditor(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }
  
  public String getTitle() {
    return TITLE;
  }
  
  public String getDescription() {
    // When level is 2 the basic text is tried first; only a null result falls back to the full
    // description.
    String r = null;
    if (level == 2)
      r = Messages.getString("ImageToolkitEditor.PNGDescriptionBasic");
    if (r == null)
      r = Messages.getString("ImageToolkitEditor.PNGDescription");
    return r;
  }
  
  public void setToolkit(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }
  
  public ImageToolkit getToolkit() {
    return toolkit;
  }
  
  public void setPaintable(Paintable paintable) {
    this.paintable = paintable;
  }
  
  /**
   * True means the exported image keeps transparency. It is reloaded from preferences whenever a
   * panel is built.
   */
  boolean transparency = true;
  
  boolean adjustingValues = false;
  
  SimplePanel simplePanel;
  
  static class SimplePanel extends JPanel {
    JTextArea description;
    
    JCheckBox checkBox;
    
    final PngImageToolkitEditor owner;
    
    public SimplePanel(PngImageToolkitEditor editor) {
      super(new GridBagLayout());
      this.owner = editor;
      editor.transparency = PreferenceManager.roaming.getBoolean(
          "pngimagetoolkit.transparency", true);
      checkBox = new JCheckBox(editor.TRANS);
      checkBox.setSelected(editor.transparency);
      checkBox.setToolTipText(Messages
          .getString("ToolkitEditor.TransparencyCheckboxTip"));
      // Built after transparency is loaded, and getDescription reads level, so the level in effect
      // at this point fixes the text.
      description = new JTextArea(editor.getDescription());
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog", Font.PLAIN, 12);
      font = font.deriveFont(PreferenceManager.nonroaming.getFloat(
          "dialog.font.size", 12f));
      description.setFont(font);
      // A button's change listener also fires on rollover and press, so this can run several times
      // with an unchanged value.
      checkBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          if (!owner.adjustingValues) {
            owner.transparency = checkBox.isSelected();
            owner.fireChangeEvent(evt);
          }
        }
      });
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
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.weightx = 1;
      gbc.gridwidth = 2;
      // When the option is off the check box is never added, yet it still tracks and holds the
      // value.
      if (transparencyOption)
        add(checkBox, gbc);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridy++;
      gbc.weighty = 1.0;
      add(new JPanel(), gbc);
    }
    
    public void updatePanel() {
      owner.adjustingValues = true;
      if (owner.paintable != null
          && owner.paintable instanceof VisualCanvas) {
        boolean t = !((VisualCanvas) owner.paintable).isFillActive();
        owner.transparency = t;
        owner.getSettings();
      }
      // adjustingValues is still set here, so this programmatic change fires no event.
      checkBox.setSelected(owner.transparency);
      owner.adjustingValues = false;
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
    return simplePanel;
  }
  
  public void updatePanel() {
    if (simplePanel == null)
      simplePanel = new SimplePanel(this);
    simplePanel.updatePanel();
  }
  
  public Object getSettings() {
    // Saving is a side effect of reading settings. The return value carries no settings, only this
    // fixed key.
    PreferenceManager.roaming.setBoolean("pngimagetoolkit.transparency",
        transparency);
    return "pngimagetoolkit";
  }
  
  public boolean preferredEncoder() {
    // Always reports this encoder as preferred, independent of any state.
    return true;
  }
  
  public boolean supportsLevel(int level) {
    return true;
  }
}
