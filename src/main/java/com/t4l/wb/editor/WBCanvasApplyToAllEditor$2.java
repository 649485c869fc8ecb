package com.t4l.wb.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class WBCanvasApplyToAllEditorKeyAdapter extends KeyAdapter {
  final WBCanvasApplyToAllEditor editor;

  WBCanvasApplyToAllEditorKeyAdapter(WBCanvasApplyToAllEditor editor) {
    this.editor = editor;
  }

  /**
   * Stores the key press time as eventKey, like the mouse adapter does.
   */
  public void keyPressed(KeyEvent e) {
    editor.eventKey = new Long(e.getWhen());
  }
}
