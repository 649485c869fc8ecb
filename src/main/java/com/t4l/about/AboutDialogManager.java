package com.t4l.about;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * Builds about-dialog entry points that use the Mac application menu when it is available and a
 * menu item otherwise.
 */
public class AboutDialogManager {
  /**
   * Creates an about menu item for the given frame, or returns null
   * if the about dialog is reached through the Mac application menu.
   */
  public static JMenuItem createAboutMenuItem(
    JFrame host,
    java.awt.image.BufferedImage image,
    JComponent component,
    String aboutMenuItemText,
    String title,
    String dialogText) {
    AboutDialogHandler handler =
      new SimpleAboutDialogHandler(
        host,
        image,
        component,
        title,
        dialogText);
    FrameAboutHandler frameAboutHandler =
      new FrameAboutHandler(host, handler, true);
    // A null action means a Mac handler now owns the about command, so no menu item is added.
    Action action = addAboutDialogHandler(frameAboutHandler, aboutMenuItemText);
    if (action != null)
      return new JMenuItem(action);
    else
      return null;
  }

  /**
   * Registers the handler with the Mac application menu if possible;
   * otherwise returns an action that shows the about dialog.
   * @param handler The handler to notify
   * @param aboutMenuItemText The name of the returned action
   * @return The action, or null if a Mac handler was installed
   */
  static public Action addAboutDialogHandler(
    final AboutDialogHandler handler,
    String aboutMenuItemText) {
    // The newer Mac handler is tried first and the older one second; any Throwable, including a
    // linkage error off the Mac, moves to the next option.
    try {
      new Mac141AboutHandler(handler);
    } catch (Throwable t) {
      try {
        new Mac131AboutHandler(handler);
      } catch (Throwable t1) {
        Action action =
          new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
              handler.aboutDialogRequested();
            }
          };
        action.putValue(Action.NAME, aboutMenuItemText);

        return action;
      }
    }

    // Reached only when one of the Mac handlers was created.
    return null;
  }

}
