/*
 * Shows one button that copies the current canvas's fill onto every other unlocked canvas in the
 * frame's group as a single SetFillAction. The action runs through the selected document editor's
 * action manager. The editor applies when the leading selection is a VisualCanvas. updatePanel
 * enables the button only when no text box is being edited, the frame has a group, and some other
 * canvas is unlocked. eventKey, which the adapters set to a press time, is handed to the action.
 */
package com.t4l.wb.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasFont;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class WBCanvasApplyToAllEditor extends Editor {
  SimplePanel simplePanel;
  DocumentManager docManager;
  SelectionModel selectionModel;
  Repaintable repaintable;
  WebBlenderFrame frame;

  /**
   * null until an adapter records a press; passed to SetFillAction unchanged.
   */
  Object eventKey;
  MouseListener eventKeyMouseListener = new WBCanvasApplyToAllEditorMouseAdapter(this);
  
  KeyListener eventKeyKeyListener = new WBCanvasApplyToAllEditorKeyAdapter(this);
  
  
  /**
   * Returns the value stored under AudioUtilities.KEY_AUDIO, or null when there is none; a value
   * of another type throws ClassCastException.
   */
  public AudioEntry getAudioEntry(VisualComponent c) {
    Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
    if (obj != null)
      return (AudioEntry) obj;
    return null;
  }

  public WBCanvasApplyToAllEditor(
    SelectionModel selectionModel,
    DocumentManager docManager,
    Repaintable repaintable,
    WebBlenderFrame frame) {
    super(selectionModel);
    this.docManager = docManager;
    this.selectionModel = selectionModel;
    this.repaintable = repaintable;
    this.frame = frame;

    simplePanel = new SimplePanel(this);
  }

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  /**
   * Unlike updatePanel, this does not unwrap a VisualScrollPane.
   */
  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualCanvas) {
      return true;
    }
    return false;
  }

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Does nothing unless the root frame is a WebBlenderFrame.
      JFrame frame = docManager.getRootFrame();
      if (!(frame instanceof WebBlenderFrame))
        return;

      WebBlenderFrame f = (WebBlenderFrame) frame;

      VisualCanvasGroup group = f.getGroup();
      int c = group.getCanvasCount();
      VisualCanvas curCanvas = f.getCanvas();

      Vector v = new Vector();
      // Targets are all canvases except the current one, minus locked ones. For example, with 4
      // canvases, the current one and 1 locked, 2 remain.
      for (int i = 0; i < c; i++) {
        VisualCanvas nc = group.getCanvas(i);
        if (curCanvas != nc) {
          if (!nc.isLocked()) {
            v.add(nc);
          }
        }
      }

      // The typed array needs every VisualCanvas to be a VectorSelectableNode; otherwise toArray
      // throws ArrayStoreException.
      VectorSelectableNode[] canvases = (VectorSelectableNode[]) v.toArray(new VectorSelectableNode[v.size()]);

      // Thrown outside the try, so this error reaches the caller instead of being printed.
      if (canvases.length == 0) {
        throw new RuntimeException(Messages.getString("addToAllEditorCanvasLockedError"));
      }

      Paint newPaint = curCanvas.getFill();
      // No fill to copy, so nothing is changed.
      if (newPaint == null) {
        return;
      }

      try {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        SetFillAction fillaction = new SetFillAction(docEditor, canvases, newPaint, eventKey);
        // Keeps the selection after undo or redo equal to the one before the action.
        fillaction.setSelectionAfterAction(fillaction.getSelectionBeforeAction());
        docEditor.getActionManager().perform(fillaction);
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  };

  static class SimplePanel extends JPanel {
    JButton edit1;
    final WBCanvasApplyToAllEditor editor;

    /**
     * Starts with count at 1 for the current canvas and adds each other locked canvas; the button
     * is off when that equals the total. With 3 canvases and 2 others locked, count is 3, so it is
     * off; with one unlocked, count is 2, so it is on.
     */
    public void updatePanel() {
      Object obj = editor.selectionModel.getLeadingSelection();
      if (obj instanceof VisualScrollPane) {
        obj = ((VisualScrollPane) obj).getChildAt(0);
      }
      boolean enabled = true;

      if (obj instanceof VisualTextBox) {
        VisualTextBox t = (VisualTextBox) obj;
        enabled = !t.isEditing();
      }

      if (enabled) {
        VisualCanvasGroup group = editor.frame.getGroup();
        if (group != null) {
          int c = group.getCanvasCount();
          VisualCanvas curCanvas = editor.frame.getCanvas();
          int count = 1;
          for (int i = 0; i < c; i++) {
            VisualCanvas nc = group.getCanvas(i);
            if (curCanvas != nc) {
              if (nc.isLocked()) {
                count++;
              }
            }
          }
          enabled = count != c;
        } else {
          enabled = false;
        }
      }
      edit1.setEnabled(enabled);
    }

    public SimplePanel(WBCanvasApplyToAllEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;

      edit1 = new JButton(Messages.getString("addToAllEditorApplyToAllButton"));
      GridBagConstraints c = new GridBagConstraints();

      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = normalInsets;
      add(edit1, c);

      // The editor's actionListener field is initialized before its constructor body builds this
      // panel, so it is non-null here.
      edit1.addActionListener(editor.actionListener);
      edit1.setToolTipText(Messages.getString("addToAllEditorApplyToAllTooltip"));
    }
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /**
   * Always false for any array.
   */
  protected boolean postEvent(HasFont[] array) {
    return false;
  }

  final class WBCanvasApplyToAllEditorMouseAdapter extends MouseAdapter {
    final WBCanvasApplyToAllEditor editor;

    WBCanvasApplyToAllEditorMouseAdapter(WBCanvasApplyToAllEditor editor) {
      this.editor = editor;
    }

    /**
     * Records the press time for the next SetFillAction.
     */
    public void mousePressed(MouseEvent e) {
      editor.eventKey = new Long(e.getWhen());
    }
  }

  final class WBCanvasApplyToAllEditorKeyAdapter extends KeyAdapter {
    final WBCanvasApplyToAllEditor editor;

    WBCanvasApplyToAllEditorKeyAdapter(WBCanvasApplyToAllEditor editor) {
      this.editor = editor;
    }

    public void keyPressed(KeyEvent e) {
      editor.eventKey = new Long(e.getWhen());
    }
  }
}
