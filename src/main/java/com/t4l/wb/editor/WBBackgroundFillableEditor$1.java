package com.t4l.wb.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Records the time of the latest mouse press on the color well into eventKey.
 */
final class WBBackgroundFillableEditorMouseAdapter extends MouseAdapter {
  final WBBackgroundFillableEditor editor;

  WBBackgroundFillableEditorMouseAdapter(WBBackgroundFillableEditor editor) {
    this.editor = editor;
  }

  public void mousePressed(MouseEvent e) {
    editor.eventKey = new Long(e.getWhen());
  }
}
