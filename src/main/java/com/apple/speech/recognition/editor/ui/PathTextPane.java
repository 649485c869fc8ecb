/*
 * Text pane that accepts drag-and-drop of speech-model table rows and OR items, inserting each as
 * an embedded component at the drop point, and autoscrolls while dragging. As the drag moves,
 * dragOver moves the caret to the text offset under the cursor. On drop, a space is inserted at
 * that offset and then the component. A model drop builds a ModelReference from fLmModel, so
 * setTableModel should be called first. Drops of the same row share one Document through
 * fLinkedRefs, and reset clears both those links and the text.
 */
package com.apple.speech.recognition.editor.ui;

import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.Hashtable;

import javax.swing.text.Caret;
import javax.swing.text.Document;

public class PathTextPane extends javax.swing.JTextPane implements java.awt.dnd.DropTargetListener, java.awt.dnd.Autoscroll {

  private Insets fInsets = null;
  private LanguageModelTableModel fLmModel;
  /**
   * Maps an Integer row index to the Document of the first ModelReference built for that row, so
   * later drops of the same row reuse it.
   */
  Hashtable fLinkedRefs = new Hashtable();

  public PathTextPane() {
    super();
    Caret c = getCaret();
    if (c != null) 
    {
   		// The default caret is detached before the AquaCaret is installed; if getCaret returns
   		// null, no caret is installed.
   		c.deinstall( this );
      setCaret(new com.apple.speech.recognition.editor.ui.AquaCaret());
    }
  }
  
  /**
   * Clears the row links first, then removes all text without touching the clipboard.
   */
  public void reset() {
    fLinkedRefs.clear();
    selectAll();
    replaceSelection("");
  }

  public void setTableModel(LanguageModelTableModel lmmodel) {    
    fLmModel = lmmodel;
  }

  /**
   * The top zone is the border's top inset plus 8, the bottom is 8 and the left is 0. For example,
   * a top inset of 2 gives a 10-pixel zone at the top; the right inset is set to 4000.
   */
  public Insets getAutoscrollInsets() {
    Insets i = (Insets)getInsets().clone();
    i.top=8+i.top; // autoscroll top modifier
    i.left=0;
    i.right=4000;
    i.bottom=8;
    return i;
  }

  public void autoscroll(java.awt.Point cursorLocn) {
    // At or above 8 pixels below the visible top, a 1x1 rectangle 16 pixels above the cursor is
    // scrolled into view, otherwise one 16 pixels below. For example, with the visible top at 100
    // and the cursor at 105, the rectangle sits at 89.
    if (cursorLocn.getY() <= (getVisibleRect().getY()+8))
      scrollRectToVisible(new java.awt.Rectangle(1, (int)cursorLocn.getY()-16, 1, 1));
    else
      scrollRectToVisible(new java.awt.Rectangle(1, (int)cursorLocn.getY()+16, 1, 1));
  }

  public void dragEnter(DropTargetDragEvent dtde) {
  }

  public void dragOver(DropTargetDragEvent dtde) {
    // The drop target is this pane, so the event location is already in its coordinates and is
    // mapped to a text offset as it is.
    Point ePoint = dtde.getLocation();
    // viewToModel gives the text offset nearest the point, and the empty selection there shows
    // where a drop would land.
    int pos = viewToModel(ePoint);        
    select(pos,pos);
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {
  }

  public void dragExit(DropTargetEvent dte) {
  }

  public void drop(DropTargetDropEvent dtde) {
    try {
      // The model flavor is tested first, so a transferable offering both flavors is inserted as a
      // ModelReference.
      if (dtde.isDataFlavorSupported(com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.kSpeechModelFlavor)) {
        dtde.acceptDrop(DnDConstants.ACTION_LINK);
        Point ePoint = dtde.getLocation();
        int pos = viewToModel(ePoint);        
        ModelReference mr = new com.apple.speech.recognition.editor.ui.ModelReference(fLmModel);
        // The dragged row number becomes the key into fLinkedRefs.
        Integer key = new Integer(((com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.TableSourced)dtde.getTransferable()
                                                                       .getTransferData(com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.kSpeechModelFlavor)).fRow);
        // A row already linked gets the stored Document; otherwise its text comes from fValue's
        // key and the new Document is remembered for that row.
        if (fLinkedRefs.containsKey(key)) {
          mr.setDocument((Document)fLinkedRefs.get(key),key.intValue());
        } else {
          mr.setText(((com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.TableSourced)dtde.getTransferable()
                                                                         .getTransferData(com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.kSpeechModelFlavor)).fValue.getKey(),
            ((com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.TableSourced)dtde.getTransferable()
                                                                         .getTransferData(com.apple.speech.recognition.editor.transfer.SpeechModelTransferable.kSpeechModelFlavor)).fRow);
          fLinkedRefs.put(key,mr.getDocument());
        }
        select(pos,pos);
        // The space goes in at the drop offset before the component is inserted at the current
        // selection.
        getDocument().insertString(pos," ",null);
        insertComponent(mr);
        dtde.dropComplete(true);
      } else if (dtde.isDataFlavorSupported(com.apple.speech.recognition.editor.transfer.ORTransferable.kORFlavor)) {
        dtde.acceptDrop(DnDConstants.ACTION_LINK);
        Point ePoint = dtde.getLocation();
        int pos = viewToModel(ePoint);        
        com.apple.speech.recognition.editor.ui.ORReference or = new com.apple.speech.recognition.editor.ui.ORReference();
        select(pos,pos);
        getDocument().insertString(pos," ",null);
        insertComponent(or);
        dtde.dropComplete(true);
      }
    } catch (Throwable t) {
      (t).printStackTrace();
    }
  }
}
