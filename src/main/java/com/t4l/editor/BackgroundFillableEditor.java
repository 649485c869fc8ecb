/*
 * Base class for editors that turn background fill on or off and set its color for the selected
 * BackgroundFillable objects. State is read from the leading selection only. Changes apply to
 * every fillable in the selection through a SetBackgroundFillAction performed by the selected
 * document editor. The editor adds a Background Fill submenu to an object menu; the submenu is
 * built once and refilled on each update to offer Turn On or Turn Off, plus Choose Color. Color
 * changes carry an event key taken from the time of the latest mouse or key press recorded by its
 * listeners.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.SimpleColorChooserPanel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class BackgroundFillableEditor extends Editor 
{
  /**
   * Null until one of the listeners below records a press. The same key is passed with every color
   * change until the next press replaces it.
   */
  Object eventKey;
  
  /**
   * Stamps eventKey with the press time in milliseconds, boxed as a Long.
   */
  MouseListener eventKeyMouseListener = new MouseAdapter()
  {
    public void mousePressed(MouseEvent e)
    {
      eventKey = new Long(e.getWhen());
    }
  };
  
  KeyListener eventKeyKeyListener = new KeyAdapter()
  {
    public void keyPressed(KeyEvent e)
    {
      eventKey = new Long(e.getWhen());
    }
  };

  DocumentManager docManager;
  SelectionModel selectionModel;
  
  Runnable updateRunnable = new Runnable()
  {
    public void run()
    {
      updatePanel();
    }
  };
  
  /**
   * Last color passed to setBackgroundFill, stored before the action is attempted.
   */
  Paint paint;
  
  public BackgroundFillableEditor(SelectionModel selectionModel, 
    DocumentManager docManager)
  {
    super(selectionModel);
    this.selectionModel = selectionModel;
    this.docManager = docManager;
    
    // Refreshes the panel whenever the document manager reports a SetBackgroundFillAction.
    docManager.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Action source = (Action)e.getSource();
        if (source instanceof SetBackgroundFillAction)
        {
          updatePanel();
        }
      }
    });
  }
  
  // The selection model must not be empty and all objects in it must 
  // be accepted by acceptsObject()
  public boolean shouldShow()
  {
    Object [] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++)
    {
      if (!acceptsObject(obj[i]))
      {
        return false;
      }
    }
    if (obj.length > 0)
    {
      return true;
    }
    return false; 
  }
  
  public void setBackgroundFill(Color p)
  {
    // paint is updated first, so it holds p even when the action is not performed. Any exception,
    // including a NullPointerException when no document editor is selected, ends the call without
    // performing an action.
    paint = p;
    try
    {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor,
        getBackgroundFillables(), p, eventKey);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception e)
    {
    }
  }
  
  public abstract boolean isMenuItemVisible();
  
  private JMenu myMenu;
  private JMenuItem turnOffItem;
  private JMenuItem turnOnItem;
  private JMenuItem chooseColorItem;
  
  public void updateObjectMenu(JMenu objectMenu)
  {
    // Adds nothing unless the subclass allows the item and the selection is non-empty and fully
    // accepted.
    if (isMenuItemVisible() && shouldShow())
    {
      // Separates this submenu from items already in the object menu.
      if (objectMenu.getItemCount() > 0)
      {
        objectMenu.addSeparator();
      }
      // the submenu and its items are built only once
      if (myMenu == null)
      {
        myMenu = new JMenu("Background Fill");
        turnOffItem = new JMenuItem("Turn Off");
        turnOnItem = new JMenuItem("Turn On");
        chooseColorItem = new JMenuItem("Choose Color");
        ActionListener menuListener = new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            Object src = e.getSource();
            if (src == turnOffItem)
            {
              setBackgroundFillActive(false);
            }
            else if (src == turnOnItem)
            {
              setBackgroundFillActive(true);
            }
            else if (src == chooseColorItem)
            {
              // The chooser is created on first use and kept for later dialogs.
              if (colorChooser == null)
              {
                colorChooser = new SimpleColorChooserPanel();
              }
              Paint p = getBackgroundFill();
              // Starts from gray when the lead has no fill or its fill is not a Color.
              Color color = Color.gray;
              if (p instanceof Color)
              {
                color = (Color)p;
              }
              colorChooser.setColor(color);
              Frame frame = docManager.getRootFrame();
              int i = colorChooser.showDialog(frame, "Color Chooser...");
              // Only a return value of 1 from showDialog applies the chosen color; any other
              // result leaves the fill unchanged.
              if (i == 1)
              {
                setBackgroundFill(colorChooser.getColor());
              }
            }
          }
        };
        turnOffItem.addActionListener(menuListener);
        turnOnItem.addActionListener(menuListener);
        chooseColorItem.addActionListener(menuListener);
      }
      // The cached submenu is added again and emptied, so its items reflect the lead's current
      // state rather than its state when the submenu was first built.
      objectMenu.add(myMenu);
      myMenu.removeAll();
      // Only one of Turn On and Turn Off is offered. The choice comes from the leading selection
      // alone, even when several objects are selected.
      if (isBackgroundFillActive())
      {
        myMenu.add(turnOffItem);
      }
      else
      {
        myMenu.add(turnOnItem);
      }
      myMenu.add(chooseColorItem);
    }
  }
  
  // main refreshing thing
  public void updatePanel()
  {
    
  }
  
  /**
   * Returns false when the leading selection is not a BackgroundFillable, so the menu then offers
   * Turn On.
   */
  public boolean isBackgroundFillActive()
  {
    BackgroundFillable obj = getLeadBackgroundFillable();
    if (obj != null)
    {
      return obj.isBackgroundFillActive();
    }
    return false;
  }
  
  /**
   * Returns null when the leading selection is not fillable, which makes the color chooser start
   * from gray.
   */
  public Color getBackgroundFill()
  {
    BackgroundFillable obj = getLeadBackgroundFillable();
    if (obj != null)
    {
      return obj.getBackgroundFill();
    }
    return null;
  }
  
  private SimpleColorChooserPanel colorChooser;
  
  /**
   * Returns true only after the action is performed. It returns false when no document editor is
   * selected, when a LockedException is thrown, or on any RuntimeException.
   */
  public boolean setBackgroundFillActive(boolean b)
  {
    try
    {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      if (docEditor == null)
      {
        return false;
      }
      Object [] selection = getBackgroundFillables();
      try
      {
        SetBackgroundFillAction action = new SetBackgroundFillAction(
          docEditor, selection, b);
        docEditor.getActionManager().perform(action);
        return true;
      }
      catch (LockedException e)
      {
      }
      return false;
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }
  
  // all background fillables in the selection
  public BackgroundFillable [] getBackgroundFillables()
  {
      // Filtering the selection is left to SetBackgroundFillAction.isolateBackgroundFillables.
      return SetBackgroundFillAction.isolateBackgroundFillables(
        selectionModel.getSelection());
  }
  
  // must be BackgroundFillable instance
  public BackgroundFillable getLeadBackgroundFillable()
  {
    if (selectionModel.getLeadingSelection() instanceof BackgroundFillable)
    {
      return (BackgroundFillable)selectionModel.getLeadingSelection();
    }
    return null;
  }
}
