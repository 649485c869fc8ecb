/*
 * Base class for editors that resize canvases and change their ruler units. Dimensions and
 * resolution are read from the canvas of the selected document editor's frame, while resize
 * actions apply to the VisualCanvas objects in the selection. setWidth, setHeight and setAnchor
 * each produce a MeasuredDimension2D and pass it to the five-argument setDimensions. That method
 * records the dimensions, scale flag and anchor in fields for later calls and performs a
 * ResizeCanvasAction. Any ResizeCanvasAction reported by the document manager refreshes the panel.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An editor for the width and height of a canvas.
 */
public abstract class CanvasDimensionsEditor extends Editor
{
  public static final String KEY_UNITS_NAME = "onscreen units name";
  
  DocumentManager docManager;
  SelectionModel selectionModel;
  
  /**
   * Reuses the anchor stored by the last five-argument call or by setAnchor; it is -1 until one is
   * set.
   */
  public void setDimensions(MeasuredDimension2D newDimensions, boolean scale, float resolution, Object eventKey)
  {
    setDimensions(newDimensions, scale, this.anchor, resolution, eventKey);
  }
  
  public void setDimensions(MeasuredDimension2D newDimensions, 
    boolean scale, 
    int anchor, 
    float resolution, 
    Object eventKey)
  {
    // These fields are stored before the document editor check, so they persist even if this call
    // throws.
    this.newDimensions = newDimensions;
    this.scale = scale;
    this.anchor = anchor;
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      // Unlike setUnits, which returns silently, this method throws when no document editor is
      // selected.
      throw new NullPointerException("There doesn't appear to be a " +
        "document editor open/selected.");
    }
    try
    {
      ResizeCanvasAction action = new ResizeCanvasAction(docEditor, 
        getCanvases(), newDimensions, scale, anchor, resolution, eventKey);
      // When a subclass overrides isPreservingSelection to return true, the selection after the
      // action is made equal to the selection before it.
      if (isPreservingSelection())
      {
        action.setSelectionAfterAction(action.getSelectionBeforeAction());
      }
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      // A locked canvas stops the resize; the exception is printed, not thrown.
      e.printStackTrace();
    }
  }
  
  public boolean isPreservingSelection()
  {
    return false;
  }
  
  public MeasuredDimension2D getDimensions()
  {
    // Needs a selected document editor, because getCanvas returns null without one.
    return getCanvas().getDimension2D();
  }
  
  public void setWidth(double w, int units, boolean scaleHeightProportionally, 
    boolean scale, Object eventKey)
  {
    setWidth(w, units, scaleHeightProportionally, scale, anchor, eventKey);
  }
  
  public void setWidth(double w, int units, boolean scaleHeightProportionally, 
    boolean scale, int anchor, Object eventKey)
  {
    MeasuredDimension2D m = getDimensions();
    // Converting to the requested units at the canvas resolution first keeps w and the old width
    // in the same units for the ratio.
    m.setUnits(units, getCanvas().getResolution());
    if (scaleHeightProportionally)
    {
      double oldWidth = m.getWidth();
      // For example, a 400 by 300 canvas set to width 800 gives a ratio of 2, so the height
      // becomes 600.
      double ratio = w / oldWidth;
      m.setHeight(m.getHeight()*ratio);
    }
    m.setWidth(w);
    setDimensions(m, scale, anchor, getCanvas().getResolution(), eventKey);
  }
  
  public void setHeight(double h, int units, boolean scaleWidthProportionally,
    boolean scale, Object eventKey)
  {
    setHeight(h, units, scaleWidthProportionally, scale, anchor, eventKey);
  }
  
  public void setHeight(double h, 
    int units, 
    boolean scaleWidthProportionally, 
    boolean scale, int anchor, Object eventKey)
  {
    MeasuredDimension2D m = getDimensions();
    m.setUnits(units, getCanvas().getResolution());
    if (scaleWidthProportionally)
    {
      double oldHeight = m.getHeight();
      // This mirrors setWidth: changing a height of 300 to 150 gives a ratio of 0.5, which halves
      // the width.
      double ratio = h / oldHeight;
      m.setWidth(m.getWidth()*ratio);
    }
    m.setHeight(h);
    setDimensions(m, scale, anchor, getCanvas().getResolution(), eventKey);
  }
  
  /**
   * Last dimensions passed to setDimensions. setAnchor falls back to the current dimensions while
   * this is null.
   */
  MeasuredDimension2D newDimensions;
  
  boolean scale = true;
  
  int units = 0;
  
  int anchor = -1;
  
  public void setAnchor(int anchor, Object eventKey)
  {
    this.anchor = anchor;
    if (this.newDimensions == null)
    {
      this.newDimensions = getDimensions();
    }
    // Reapplies the remembered dimensions and scale flag with the new anchor, so changing the
    // anchor alone still performs a resize action.
    setDimensions(newDimensions, scale, anchor, getCanvas().getResolution(), eventKey);
  }
  
  public CanvasDimensionsEditor(ApplicationFrame f)
  {
    this(f.getSelectionModel(), f.getDocumentManager());
  }
  
  public CanvasDimensionsEditor(SelectionModel s, DocumentManager m)
  {
    super(s);
    m.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (e.getSource() instanceof ResizeCanvasAction)
        {
          updatePanel();
        }
      }
    });
    selectionModel = s;
    docManager = m;
  }
  
  public DocumentEditor getDocumentEditor()
  {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    return docEditor;
  }
  
  public VisualCanvas getCanvas()
  {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null)
    {
      return null;
    }
    // The canvas comes from the editor's root frame, cast to ApplicationFrame, not from the
    // selection.
    VisualCanvas vc = ((ApplicationFrame)docEditor.getRootFrame()).getCanvas();
    return vc;
  }
  
  public VisualCanvasPanel getVisualCanvasPanel()
  {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    // Looks the panel up under a string key in the document editor, with null as the fallback
    // value.
    return (VisualCanvasPanel)
      docEditor.get(
        "VisualCanvasPanel key", null);
  }
  
  /**
   * Counts the VisualCanvas objects first, then copies them in selection order into an exactly
   * sized array.
   */
  public VisualCanvas [] getCanvases()
  {
    Object [] s = selectionModel.getSelection();
    int ctr = 0;
    for (int i = 0; i < s.length; i++)
    {
      if (s[i] instanceof VisualCanvas)
      {
        ctr += 1;
      }
    }
    VisualCanvas [] c = new VisualCanvas[ctr];
    ctr = 0;
    for (int i = 0; i < s.length; i++)
    {
      if (s[i] instanceof VisualCanvas)
      {
        c[ctr++] = (VisualCanvas)s[i];
      }
    }
    return c;
  }
  
  // Shows only when the leading selection is accepted by acceptsObject()
  public boolean shouldShow()
  {
    Object obj = getLeadingSelection();
    // A null lead fails the instanceof test, so the editor does not show.
    return acceptsObject(obj);
  }
  
  public boolean acceptsObject(Object obj)
  {
    return obj instanceof VisualCanvas;
  }
  
  // ruler units
  public void setUnits(int units, double dpi)
  {
    VisualCanvas c = getCanvas();
    if (c == null)
    {
      return;
    }
    // A locked canvas keeps its units, and nothing else is refreshed.
    if (c.isLocked())
    {
      return;
    }
    c.setUnits(units);
    updatePanel();
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return;
    }
    // After the canvas changes, the grid editor stored under its key is refreshed too, if one is
    // present.
    CanvasGridEditor cge = (CanvasGridEditor)
      docEditor.get("canvas grid editor key", null);
    if (cge != null)
    {
      cge.updatePanel();
    }
    
    VisualCanvasPanel vcp = null;
    // The panel comes from VisualDocumentEditor when that is available, and otherwise from the
    // keyed lookup.
    if (docEditor instanceof VisualDocumentEditor)
    {
      vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
    }
    if (vcp == null)
    {
      vcp = (VisualCanvasPanel)
        docEditor.get("VisualCanvasPanel key", null);
    }
    if (vcp != null)
    {
      vcp.setRulerUnits(units);
      // dpi reaches only the ruler; the canvas itself receives just the units.
      vcp.setResolution(dpi);
    }
  }
  
  public int getUnits()
  {
    VisualCanvas c = getCanvas();
    if (c == null)
    {
      // Returns 0 when no document editor is selected.
      return 0;
    }
    return c.getUnits();
  }
}
