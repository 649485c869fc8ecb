package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The Error Manager centralizes and standardizes much of the logic surrounding
 * how Throwables and other errors are handled and reported.
 * <br><br>
 * Throwables are passed to the subscribed ErrorHandlers, most recently added first,
 * until one of them handles it.
 * <br><br>
 * It also filters stdout and stderr.  If a Throwable is printed with println(Object),
 * the Error Manager is triggered to report it.
 */
public final class ErrorManager {
  private static Vector errorHandlers = new Vector();
  private static ByteArrayOutputStream byteStream;
  private static PrintStream carbonCopy;
  private static Vector printedMessages;
  static Font defaultFont;
  static Frame errorFrame;
  static JPanel errorPanel;
  static JLabel warningLabel;
  static JTextArea textArea;
  static JLabel introLabel;
  static Vector errors;
  static Object errorDialogLock;
  static boolean showingError;

  static {
    // The instanceof checks keep the filters from being wrapped twice if the streams were already
    // replaced.
    if (!(System.out instanceof ErrorFilter))
      System.setOut(new ErrorFilter(System.out));
    if (!(System.err instanceof ErrorFilter))
      System.setErr(new ErrorFilter(System.err));

    // Handlers are tried newest first, so IgnorableErrorHandler runs first, then
    // UserFriendlyErrorHandler, and DefaultErrorHandler only as the last resort.
    addErrorHandler(new DefaultErrorHandler());
    addErrorHandler(new UserFriendlyErrorHandler());
    addErrorHandler(new IgnorableErrorHandler());

    byteStream = new ByteArrayOutputStream();
    carbonCopy = new PrintStream(byteStream);
    defaultFont = new Font("Default", Font.PLAIN, 12);
    errorFrame = null;
    errors = new Vector();
    errorDialogLock = new Object();
    showingError = false;
  }
  
  /**
   * While lockedErrorDialog is greater than zero, the error dialog is held back.
   * It is shown once this value drops to zero.  After five minutes it is
   * decremented automatically, and it is reset when the application is quitting.
   */
  public static int lockedErrorDialog = 0;
  static Runnable errorWatcher = new Runnable() {
    // The five-minute timeout counts from the start of each wait for the lock.
    public void run() {
      // This loop sleeps on a separate thread, so the AWT event thread is not blocked while the
      // lock is held.
      if (lockedErrorDialog>0 && SwingUtilities.isEventDispatchThread()) {
        new Thread(this).start();
        return;
      }
      final long start = System.currentTimeMillis();
      while (lockedErrorDialog>0) {

        if (WindowManager.isTryingToQuit())
          lockedErrorDialog = 0;

        // After 300000 ms (five minutes) the lock is decremented once per 100 ms pass, so a lock
        // of 3 clears in about 300 ms.
        if (System.currentTimeMillis()-start>300000)
          lockedErrorDialog--;

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {}
      }

      if (lockedErrorDialog < 0)
        lockedErrorDialog = 0;

      if (!SwingUtilities.isEventDispatchThread()) {
        SwingUtilities.invokeLater(this);
        return;
      }

      if (lockedErrorDialog == 0) {
        Frame frame = WindowManager.getForemost();
        if (frame == null) {
          if (errorFrame == null)
            errorFrame = new Frame();
          frame = errorFrame;
        }
    
        // Errors queued while the modal dialog was open are picked up by this outer loop once the
        // dialog closes.
        while (errors.size() > 0) {
          StringBuffer sb = new StringBuffer();
          while (errors.size() > 0) {
            String[] t = (String[]) errors.remove(0);
            sb.append(t[0]+"\n");
            // The longest warning wins, so a fatal "save and exit" message is never replaced by an
            // empty one.
            if (t[1].length()>warningLabel.getText().length())
              warningLabel.setText(t[1]);
          }
          textArea.setText(textArea.getText()+sb.toString()+"\n");

          // A dialog already on screen shows the appended text, so a nested run must not open a
          // second one.
          if (showingError)
            return;

          synchronized (errorDialogLock) {
            if (!WindowManager.isTryingToQuit()) {
              showingError = true;
              float fontSize = PreferenceManager.nonroaming.getFloat("dialog.font.size",defaultFont.getSize());
              MiscAWT.setFontSize(errorPanel, fontSize, true);
              Object[] possibleValues = {Messages.getString("ErrorManager.DialogButton")};
    	    	  JOptionPane.showOptionDialog(frame, errorPanel, Messages.getString("ErrorManager.DialogTitle"),
          		  JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null, possibleValues, possibleValues[0]);
              // Text and warning are cleared only after the dialog closes; if the application is
              // quitting nothing is shown and they are kept.
              textArea.setText("");
              warningLabel.setText("");
              showingError = false;
            }
          }
        }
      }
    }
  };

  /**
   * Dump the current stack trace, but only once.
   * @see com.t4l.error.ErrorManager#printOnce(String)
   */
  public static void dumpOnce() {
    String s = ErrorManager.getStackTrace();
    printOnce(s);
  }

  /**
   * Does nothing itself; calling it makes sure the class is loaded, which
   * installs the stdout and stderr filters and the default error handlers.
   */
  public static void initialize() {

  }

  /**
   * Subscribe an error handler to the error manager.
   * @see com.t4l.error.ErrorHandler
   */
  public static void addErrorHandler(ErrorHandler e) {
    errorHandlers.add(e);
  }

  /**
   * Unsubscribe an error handler from the error manager.
   * @see com.t4l.error.ErrorHandler
   */
  public static void removeErrorHandler(ErrorHandler e) {
    errorHandlers.remove(e);
  }

  /**
   * Passes a throwable to the subscribed error handlers.  ThreadDeath and
   * UserCancelledException are ignored.  If no handler handles the throwable,
   * a notice is printed to stderr.
   */
  public static void catchError(Throwable t) {
    if (t instanceof ThreadDeath)
      return;

    if (t instanceof UserCancelledException)
      return;

    // Counting down gives the most recently added handler the first chance.
    for (int i=errorHandlers.size()-1; i>=0; i--) {
      if (((ErrorHandler) errorHandlers.elementAt(i)).handleThrowable(t))
        return;
    }

    // Reached only if every handler declines the throwable.
    System.err.println("The ErrorManager wasn't correctly initialized, so the error " + t + " was not correctly reported.");
  }

  /**
   * Returns the current stack trace as a string.  A "Stack Trace" exception is
   * instantiated -- and not thrown -- to create the stack trace.
   */
  public static String getStackTrace() {
    return getStackTrace(new Exception("Stack Trace"));
  }

  /**
   * Returns the message and stack trace of a throwable as a string, instead of
   * writing them to the output.
   */
  public static String getStackTrace(Throwable t) {
    String msg = "";
    String err;

    // The byte stream is shared, so capture and reset must happen together under one lock.
    synchronized (carbonCopy) {
      msg = t.getLocalizedMessage();

      if (msg == null || msg.equals("")) msg = t.toString();
      // Second fallback in case toString is empty, naming at least the class.
      if (msg == null || msg.equals("")) msg = Messages.getString("ErrorManager.UnknownError")+": "+t.getClass().getName();

      try {
        t.printStackTrace(carbonCopy);
      } catch (Throwable e) {
        try {
          carbonCopy.println("A serious error occurred while trying to describe a "+t.getClass().getName()+":\n");
          e.printStackTrace(carbonCopy);
        } catch (Throwable f) {
          carbonCopy.println("Two serious errors occurred while trying to describe an error.");
        }
      }
  	  err = byteStream.toString();
  	  // Reset so the next trace does not include this one.
  	  byteStream.reset();
    }
    return msg + "\n" + err;
  }

  /**
   * Print the stack trace for an exception to stderr (and don't use the error manager.)
   */
  public static void println(Throwable t) {
    System.err.println(ErrorManager.getStackTrace(t));
  }

  /**
   * Print the stack trace for a Throwable, only once, but don't use the error manager and
   * don't submit the Throwable the normal error handling procedure.
   */
  public static boolean printOnce(Throwable t) {
    return printOnce(getStackTrace(t));
  }
  
  /**
   * Print a particular message once, when this function is called, and not again for
   * the lifetime of the virtual machine.  This is useful when errors can be
   * safely ignored for most of their occurrences, but only need to be reported once.
   * @return true if the message was printed, false if it had been printed before.
   * @see com.t4l.error.ErrorManager#dumpOnce
   */
  public static boolean printOnce(String s) {
    // Messages are kept for the life of the VM, so memory grows with each distinct message;
    // compared with equals, so identical text counts as a duplicate.
    if (printedMessages == null) printedMessages = new Vector();
    if (printedMessages.contains(s)) return false;
    printedMessages.add(s);
    System.err.println(s);
    return true;
  }

  /**
   * Place an error on the queue to be displayed to the user in the error dialog.
   * The queue is examined on the AWT thread (SwingUtilities.invokeLater), so errors
   * that occur at about the same time are shown together in one dialog.
   * @param fatal The message has a warning that the user needs to save and exit their
   * document and relaunch the application.
   * @param printTraceToo Whether the stack trace is also printed to stderr.
   */
  public static void showErrorDialog(Throwable t, boolean fatal, boolean printTraceToo) {
    if (printTraceToo) println(t);

    String msg = t.getLocalizedMessage();
    if (msg == null) msg = t.getMessage();
    if (msg == null) msg = t.toString();

    showErrorDialog(msg, fatal);
  }
  
  public static void showErrorDialog(String error) {
  	showErrorDialog(error, false);
  }
  
  public static void showErrorDialog(String s, boolean fatal) {
    // The panel and its widgets are built on first use and reused for every later dialog.
    if (errorPanel == null) {
      errorPanel = new JPanel(new GridBagLayout());
      textArea = new JTextArea(6, 30);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      textArea.setOpaque(false);
      textArea.setFont(defaultFont);
      textArea.setTabSize(2);
      textArea.setFont(new Font("dialog", Font.PLAIN, 10));
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      introLabel = new JLabel(Messages.getString("ErrorManager.DialogLabel")+":");
      errorPanel.add(introLabel, c);
      c.gridy = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      errorPanel.add(new JScrollPane(textArea), c);
      c.gridy = 2;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      warningLabel = new JLabel();
      errorPanel.add(warningLabel, c);
    }

    String[] msg = new String[2];
    msg[0] = s;
    if (fatal)
      msg[1] = Messages.getString("ErrorManager.SaveAndExitMessage");
    else
      msg[1] = "";
    errors.add(msg);
    // Each queued error schedules a watcher run; later runs find the queue empty or a dialog
    // already showing.
    SwingUtilities.invokeLater(errorWatcher);
  }
}
