/*
 * Handles throwables the ErrorManager should not show to the user. A throwable is swallowed, with
 * its trace printed to stderr, when its stack trace or toString contains any entry of the public
 * list. ErrorManager asks handlers most recently added first, so among the three it installs this
 * one is asked first.
 */
package com.t4l.error;

public class IgnorableErrorHandler implements ErrorHandler {
  /**
   * Matching is plain substring search, so an entry can be a method name, a class fragment or a
   * file position. The array is public and non-final, so it can be replaced at run time.
   */
  public static String[] list = new String[] {
    "VFramePeer.installMenusNow",
    "com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow",
    "BufferedInputStream.ensureOpen",
    "PNGImageDecoder.produceImage",
    "JPEGImageDecoder.readImage",
    "javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)",
    "javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)",
    "apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo",
    "javax.swing.MenuSelectionManager.processMouseEvent",
    "com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)",
    "com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)",
    "CarbonMDEF.MenuDef",
    "javax.swing.plaf.basic.BasicListUI.updateLayoutState",
    "apple.laf.AquaBasicTabbedPaneUI",
    "java.awt.Component.updateCursorImmediately",
    "apple.laf.AquaFileView.resolveAlias",
    "javax.swing.plaf.basic.BasicTableUI.paintCell",
    "javax.swing.plaf.basic.BasicListUI.getHeight",
    "javax.swing.plaf.basic.BasicProgressBarUI.updateSizes",
    "com.t4l.swing.ScrollablePreview.calculateTransform",
    "javax.swing.plaf.basic.BasicListUI.convertLocationToRow",
    "javax.swing.plaf.basic.BasicListUI.paintCell"
  };
  
  /**
   * Ignores throwables whose stack trace or description contains an entry of the list,
   * printing them to stderr instead.
   */
  public boolean handleThrowable(Throwable t) {
    String trace = ErrorManager.getStackTrace(t);
    String description = t.toString();
    for (int i=0; i<list.length; i++) {
      if (trace.indexOf(list[i]) != -1 || description.indexOf(list[i]) != -1) {
        System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+trace);
        // Returning true stops ErrorManager from passing the throwable to any other handler.
        return true;
      }
    }
    return false;
  }

}
