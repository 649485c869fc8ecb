/*
 * Supplies the default behaviour for image format editors, where most queries return null, false
 * or 0. Settings changes are broadcast to registered PropertyChangeListeners: updatePreview and
 * fireChangeEvent both end in fireListeners. settingsDialog wraps a subclass panel in a modal
 * dialog. The dialog and its button row are built once and reused, with only the content swapped
 * on each call.
 */
package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class AbstractToolkitEditor extends Editor implements ImageToolkitEditor   {
	
	/**
	 * Holds PropertyChangeListeners in the order added, with no way to remove one; a clone made by
	 * Object.clone shares this same Vector with the original.
	 */
	Vector listeners = new Vector();
  public ColorTree tree;
  ImageToolkit toolkit;

  int level = LEVEL_NORMAL;
  private Object fileType;
	public Object getFileType(){return fileType;}
	public void setFileType(Object obj){
    fileType = obj;
  }
  public String getTitle(){return null;}
  public String getDescription(){return null;}
  public void setToolkit(ImageToolkit toolkit){
    this.toolkit = toolkit;
  }
  public ImageToolkit getToolkit(){return null;}
  public Object getSettings(){return null;}
  public Object getBestSettings(){return null;}
  public void addPropertyChangeListener(PropertyChangeListener listener){
    listeners.add(listener);
  }
  /**
   * Each listener gets its own event named "change" whose old and new values are null, so a
   * listener has to re-read the settings rather than take them from the event.
   */
  public void fireListeners(Object source){
    for(int i=0;i<listeners.size();i++){
      PropertyChangeListener l = (PropertyChangeListener)listeners.get(i);
      l.propertyChange(new PropertyChangeEvent(source,"change",null,null));
    }
  }
  public void fireChangeEvent(javax.swing.event.ChangeEvent e){
    fireListeners(e.getSource());
  }
  /** Saves the settings and tells the listeners, so a shown preview is redone. */
  public void updatePreview(){
    getSettings();
    fireListeners(this);
  }
  public boolean shouldShow(){return false;}
  public boolean acceptsObject(Object obj){return false;}
  public JPanel getPanel(){return null;}
  public JPanel getSimplePanel(){return null;}
  public void updatePanel(){}
  public void setPreviewMode(boolean mode){}
  public void setPaintable(Paintable paintable){}
  
  public void setColorTree(ColorTree tree) {
    this.tree = tree;
  }
  public boolean preferredEncoder() { return false; }
  public int calculateFileSize() { return 0; }
  public boolean previewSameAsSource() { return false; }
  public void setLevel(int level){
    this.level = level;
  }
  /**
   * Accepts only LEVEL_NORMAL (0) and LEVEL_NORMAL_RASTER (1), so LEVEL_LOW (2) gives false here;
   * subclasses may accept more levels.
   */
  public boolean supportsLevel(int level){
    if(level == LEVEL_NORMAL || level == LEVEL_NORMAL_RASTER){
      return true;
    }
    return false;
  }
  /** @see java.lang.Object#clone() */
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares the listeners, dialog, button row and
    // both button objects with this editor.
    return super.clone();
  }
  
  JDialog dialog;
  JPanel buttons;
  JButton dialogOKButton = new JButton(Messages.getString("ImageToolkitEditor.OKButton")); //$NON-NLS-1$
  JButton dialogCancelButton = new JButton(Messages.getString("ImageToolkitEditor.CancelButton")); //$NON-NLS-1$


  /**
   * Returns null when the chosen panel is null, for example when allSettings is false and
   * getSimplePanel is not overridden; otherwise it returns the same JDialog on every call.
   */
  public JDialog settingsDialog(JFrame parent, boolean allSettings){
    JPanel contents = null;
    if(!allSettings){
      contents = getSimplePanel();
    }else{
      contents = getPanel();
    }
    if(contents == null){
      return null;
    }
    
    // Runs on the first call only: it builds the dialog and a button row holding the OK button,
    // which is also the default button, so Enter or a click hides the modal dialog.
    if(dialog == null){
      dialog = new JDialog(parent,true);
      dialog.getContentPane().setLayout(new GridBagLayout());
      buttons = new JPanel(new GridBagLayout());
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      buttons.add(dialogOKButton,c);
      dialogOKButton.setDefaultCapable(true);
      dialog.getRootPane().setDefaultButton(dialogOKButton);

      dialogOKButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          dialog.hide();
        }
      });
    
    }
    // Clears the previous content so that reuse with another panel doesn't stack components; the
    // panel fills row 0 with 10 pixel margins, and the buttons sit below it, stretched only
    // horizontally.
    dialog.getContentPane().removeAll();
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(10,10,10,10);
    dialog.getContentPane().add(contents,c);
    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0;
    dialog.getContentPane().add(buttons,c);
        
    dialog.pack();
    dialog.getRootPane().setDefaultButton(dialogOKButton);
    dialog.setResizable(false);
    dialog.setModal(true);
    dialog.setTitle(getTitle() + Messages.getString("ImageToolkitEditor.DialogTitle")); //$NON-NLS-1$
    
    return dialog;
  }

}
