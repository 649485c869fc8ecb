package com.t4l.wb.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WBBackgroundFillableEditorActionListener implements ActionListener {
  final WBBackgroundFillableEditor.SimplePanel panel;

  WBBackgroundFillableEditorActionListener(WBBackgroundFillableEditor.SimplePanel panel) {
    this.panel = panel;
  }

  /**
   * Skips events fired while the editor itself is updating the controls, so a refresh never writes
   * a fill back.
   */
  public void actionPerformed(ActionEvent e) {
    if (panel.editor.adjustingControls > 0)
      return;

    Object src = e.getSource();
    // The source decides the change: the well sets the color, the check box sets whether the fill
    // is active.
    if (src == panel.colorWell) {
      Color newPaint = panel.colorWell.getColor();
      panel.editor.setBackgroundFill(newPaint);
    } else if (src == panel.checkBox) {
      panel.editor.setBackgroundFillActive(panel.checkBox.isSelected());
    }
  }
}
