/*
 * Lets the user switch a background fill on or off and pick its color, through a checkbox and a
 * color well, for selected objects that are BackgroundFillable but not a VisualCanvas. A scroll
 * pane counts as its first child. Control actions go through a shared listener into the inherited
 * setBackgroundFill and setBackgroundFillActive. updatePanel copies the editor's state back into
 * the controls while adjustingControls is raised, so the listener ignores any echoed actions.
 * Setting a fill while a text box is being edited starts a timed runnable that keeps handing focus
 * back to the canvas content panel.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManager;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.swing.ColorWell;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class WBBackgroundFillableEditor extends BackgroundFillableEditor {
  /**
   * Set by the two adapters below to the boxed time of the latest mouse or key press on the color
   * well; it stays null until then.
   */
  Object eventKey;
  MouseListener eventKeyMouseListener = new WBBackgroundFillableEditorMouseAdapter(this);
  KeyListener eventKeyKeyListener = new WBBackgroundFillableEditorKeyAdapter(this);

  public boolean isMenuItemVisible() {
    return false;
  }

  SimplePanel simplePanel;
  DocumentManager docManager;
  SelectionModel selectionModel;
  ApplicationFrame frame;

  /**
   * Field initializers run after super() and before this body, so the listeners that SimplePanel
   * attaches already exist when it is built here.
   */
  public WBBackgroundFillableEditor(ApplicationFrame frame) {
    super(frame.getSelectionModelDelegate(), frame.getDocumentManager());
    this.frame = frame;
    this.selectionModel = frame.getSelectionModelDelegate();
    this.docManager = frame.getDocumentManager();
    simplePanel = new SimplePanel(this);
  }

  /**
   * Time the background fill was last set while a text box was being edited.
   * After that, a runnable attached to the ActionManager keeps giving focus
   * to the canvas for a short time.
   */
  long lastFillSet = 0;

  /**
   * Each call during text-box editing refreshes lastFillSet, which lengthens the window in which
   * stealFocusRunnable keeps taking focus.
   */
  public void setBackgroundFill(Color newPaint) {
    super.setBackgroundFill(newPaint);
    if (isEditingTextBox()) {
      lastFillSet = System.currentTimeMillis();
      ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
    }
  }

  /**
   * Requests focus on each run and stops itself once the last fill change is more than 750 ms old.
   * For example, with a fill set at t=1000 and a run at t=1800, 800 > 750, so it takes focus once
   * more and then stops.
   */
  Runnable stealFocusRunnable = new Runnable() {
    public void run() {
      frame.getVisualCanvasPanel().getContentPanel().requestFocus();
      if (System.currentTimeMillis() - lastFillSet > 750) {
        ActionManager.stopRunnable(stealFocusRunnable);
      }
    }
  };

  static class SimplePanel extends JPanel {
    ColorWell colorWell;
    JCheckBox checkBox;
    ActionListener actionListener;
    final WBBackgroundFillableEditor editor;

    /**
     * Called only through the editor's updatePanel, which raises adjustingControls first.
     */
    public void updatePanel() {
      Color c = editor.getBackgroundFill();
      checkBox.setSelected(editor.isBackgroundFillActive());
      colorWell.setColor(c);
    }

    final class WBBackgroundFillableEditorActionListener implements ActionListener {
      final WBBackgroundFillableEditor.SimplePanel panel;

      WBBackgroundFillableEditorActionListener(WBBackgroundFillableEditor.SimplePanel panel) {
        this.panel = panel;
      }

      public void actionPerformed(ActionEvent e) {
        // A raised count means updatePanel is pushing state into the controls, so the action is
        // not applied back to the selection.
        if (panel.editor.adjustingControls > 0)
          return;

        Object src = e.getSource();
        if (src == panel.colorWell) {
          Color newPaint = panel.colorWell.getColor();
          panel.editor.setBackgroundFill(newPaint);
        } else if (src == panel.checkBox) {
          panel.editor.setBackgroundFillActive(panel.checkBox.isSelected());
        }
      }
    }

    public SimplePanel(WBBackgroundFillableEditor editor) {
      super(new GridBagLayout());

      this.editor = editor;
      // Black is only the starting color until updatePanel sets the real fill.
      colorWell = new ColorWell(Color.black);
      checkBox = new JCheckBox(Messages.getString("backgroundFillableEditorShowBackgroundLabel"));

      actionListener = new WBBackgroundFillableEditorActionListener(this);
      colorWell.addActionListener(actionListener);
      checkBox.addActionListener(actionListener);
      // Only the color well records eventKey; the checkbox does not.
      colorWell.addMouseListener(editor.eventKeyMouseListener);
      colorWell.addKeyListener(editor.eventKeyKeyListener);

      checkBox.setToolTipText(Messages.getString("backgroundFillableEditorShowBackgroundTooltip"));
      colorWell.setToolTipText(Messages.getString("fillEditorColorWellToolTip"));

      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.insets = indentInsets;
      add(checkBox, c);

      // anchor WEST and fill NONE carry over from the checkbox, so the well keeps its natural size
      // and sits left, taking all extra width through weightx 1.
      c.weightx = 1;
      c.gridx++;
      c.insets = normalInsets;
      add(colorWell, c);
    }
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  /**
   * Nonzero only while updatePanel runs; the listener checks it to drop actions caused by
   * programmatic updates.
   */
  int adjustingControls = 0;

  public void updatePanel() {
    adjustingControls++;
    // simplePanel is assigned only at the end of the constructor, so before that it is null.
    if (simplePanel != null) {
      simplePanel.updatePanel();
    }
    adjustingControls--;
  }

  /**
   * Every selected object must be accepted; an empty selection yields true.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++) {
      if (!acceptsObject(obj[i]))
        return false;
    }
    return true;
  }

  /**
   * A scroll pane wrapping a VisualCanvas is rejected, because the canvas check comes before the
   * BackgroundFillable check; null gives false.
   */
  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualScrollPane) {
      obj = ((VisualScrollPane) obj).getChildAt(0);
    }

    if (obj instanceof VisualCanvas) {
      return false;
    }

    if (obj instanceof BackgroundFillable) {
      return true;
    }
    return false;
  }

  final class WBBackgroundFillableEditorMouseAdapter extends MouseAdapter {
    final WBBackgroundFillableEditor editor;

    WBBackgroundFillableEditorMouseAdapter(WBBackgroundFillableEditor editor) {
      this.editor = editor;
    }

    /**
     * The event's timestamp is boxed so it can serve as an Object key.
     */
    public void mousePressed(MouseEvent e) {
      editor.eventKey = new Long(e.getWhen());
    }
  }

  final class WBBackgroundFillableEditorKeyAdapter extends KeyAdapter {
    final WBBackgroundFillableEditor editor;

    WBBackgroundFillableEditorKeyAdapter(WBBackgroundFillableEditor editor) {
      this.editor = editor;
    }

    public void keyPressed(KeyEvent e) {
      editor.eventKey = new Long(e.getWhen());
    }
  }
}
