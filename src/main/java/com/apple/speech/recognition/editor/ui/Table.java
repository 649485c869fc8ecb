/*
 * JTable with drag autoscroll that uses the same 8-pixel top and bottom zones as PathTextPane,
 * scrolling 16 pixels above the cursor near the visible top and 16 below otherwise.
 */
package com.apple.speech.recognition.editor.ui;

import java.awt.Insets;

public class Table extends javax.swing.JTable implements java.awt.dnd.Autoscroll {

  public Table() {
    super();
  }

  public Insets getAutoscrollInsets() {
    Insets i = (Insets)getInsets().clone();
    i.top=8+i.top; // autoscroll top modifier
    i.left=0;
    i.right=4000;
    i.bottom=8;
    return i;
  }

  public void autoscroll(java.awt.Point cursorLocn) {
    if (cursorLocn.getY() <= (getVisibleRect().getY()+8))
      scrollRectToVisible(new java.awt.Rectangle(1, (int)cursorLocn.getY()-16, 1, 1));
    else
      scrollRectToVisible(new java.awt.Rectangle(1, (int)cursorLocn.getY()+16, 1, 1));
  }

}
