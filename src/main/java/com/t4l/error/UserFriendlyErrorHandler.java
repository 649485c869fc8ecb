/*
 * Turns some throwables into a plain dialog without technical detail. handleThrowable picks a
 * message from the throwable's type and message text, and showErrorDialog later shows it on the
 * AWT event thread over the foremost window. A throwable it returns false for goes on to the next
 * handler ErrorManager holds.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.error.resources.Messages;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

public class UserFriendlyErrorHandler implements ErrorHandler {
  private static String GENERIC = Messages.getString("UserFriendlyErrorHandler.UnknownError");

  /**
   * Shows a user-friendly error dialog, without exception details, for certain kinds
   * of throwables.  Returns true if the throwable was handled this way.
   */
  public boolean handleThrowable(Throwable t) {
    // User cancellations and a message of exactly "Stack trace" are swallowed without any dialog.
    if (t instanceof UserCancelledException)
      return true;

    if ("Stack trace".equals(t.getMessage()))
      return true;

    String message = null;
    if (t.getMessage() == null)
      message = GENERIC;
    else if (t.getMessage().equals("/ by zero"))
      message = GENERIC;

    // Later checks overwrite earlier choices, so an OutOfMemoryError with a null message ends with
    // the memory text rather than GENERIC.
    if (t instanceof MissingResourceException)
      message = Messages.getString("UserFriendlyErrorHandler.MissingResource");

    if (t instanceof OutOfMemoryError)
      message = Messages.getString("UserFriendlyErrorHandler.MemoryError")+"\n"+Messages.getString("UserFriendlyErrorHandler.SaveAndExit");

    if (t instanceof ClassCastException)
      message = GENERIC;

    // A bare integer message such as "5" parses and becomes GENERIC. A message like "Index: 5", or
    // a null one, fails parsing and keeps the earlier choice.
    if (t instanceof IndexOutOfBoundsException) {
      String text = t.getMessage();
      try {
        Integer.parseInt(text);
        message = GENERIC;
      } catch (Exception x) {}
    }

    if (message != null) {
      if (t instanceof Error)
        message += "\n"+Messages.getString("UserFriendlyErrorHandler.SaveAndExit");
      showErrorDialog(message);
      return true;
    } else
      return false;

  }

  public static void showErrorDialog(final String msg) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // This is checked when the runnable runs, not when it is queued, so a quit begun in
        // between suppresses the dialog.
        if (WindowManager.isTryingToQuit()) return;
        MessageDialog.showErrorDialog(WindowManager.getForemost(), msg);
      }
    });
  }
}
