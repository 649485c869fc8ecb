package com.t4l.wb.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class WBCanvasApplyToAllEditorMouseAdapter extends MouseAdapter {
  final WBCanvasApplyToAllEditor editor;

  WBCanvasApplyToAllEditorMouseAdapter(WBCanvasApplyToAllEditor editor) {
    this.editor = editor;
  }

  /**
   * Stores the press time as eventKey.
   */
  public void mousePressed(MouseEvent e) {
    editor.eventKey = new Long(e.getWhen());
  }
}
