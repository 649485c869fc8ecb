/*
 * Declares what an image export format editor offers: a title and description, a settings token,
 * listener notification, preview hooks and a detail level.
 */
package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;

import java.beans.PropertyChangeListener;

public interface ImageToolkitEditor extends Cloneable{

  /**
   * A preference key string made available to all implementors; nothing declared here reads it.
   */
  public static final String TIFF_RESOLUTION_UNITS = "editor.tiff.resolution.units";

  /**
   * Detail levels passed to setLevel; an editor may reject some of them through supportsLevel, and
   * LEVEL_LOW selects the basic descriptions.
   */
  public static final int LEVEL_NORMAL = 0;
  public static final int LEVEL_NORMAL_RASTER = 1;
  public static final int LEVEL_LOW = 2;
  
  public String getTitle();
  public String getDescription();
  public void setToolkit(ImageToolkit toolkit);
  public ImageToolkit getToolkit();
  public Object getSettings();
  public void addPropertyChangeListener(PropertyChangeListener listener);
  public void fireListeners(Object source);
  public void setPreviewMode(boolean mode);
  public void setPaintable(Paintable paintable);  
  public void setColorTree(ColorTree tree);
  public boolean preferredEncoder();
  public int calculateFileSize();
  public boolean previewSameAsSource();
  public void setLevel(int level);
  public boolean supportsLevel(int level);

}
