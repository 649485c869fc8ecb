package com.t4l.wb.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class WBBackgroundFillableEditorKeyAdapter extends KeyAdapter {
  final WBBackgroundFillableEditor editor;

  WBBackgroundFillableEditorKeyAdapter(WBBackgroundFillableEditor editor) {
    this.editor = editor;
  }

  /**
   * Stores the key press time as eventKey, like the mouse adapter does.
   */
  public void keyPressed(KeyEvent e) {
    editor.eventKey = new Long(e.getWhen());
  }
}
