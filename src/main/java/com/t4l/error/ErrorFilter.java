package com.t4l.error;

import java.io.PrintStream;

/**
 * This is a custom PrintStream that is used to modify and capture output to the
 * console.
 */
class ErrorFilter extends PrintStream {
  PrintStream original;
  public ErrorFilter(PrintStream ps) {
    super(ps);
    original = ps;
  }

  /**
   * Passes the String through unmodified.
   */
  public void print(String s) {
    original.print(s);
  }

  public void println(String s) {
    original.println(s);
  }

  /**
   * If p is actually a Throwable, it is printed and then routed to the ErrorManager.
   */
  public void println(Object p) {
    if (p instanceof Throwable) {
      try {
        // Only Throwables are printed here and also reported, so a failure while printing must not
        // stop the report below.
        original.println(p);
      } catch (Throwable t) {
        try {
          String err = ErrorManager.getStackTrace(t);
          System.err.println("A serious error occurred.  A throwable was being reported, and when it was printed the console it threw another throwable:\n"+err);
        } catch (Throwable a) {
          System.err.println("Three serious errors occurred; trying to describe the first two failed, so I'm giving up.");
        }
      }
	    // If a handler itself throws, a plain Throwable is reported instead so the original report
	    // never escapes as an exception.
	    try { ErrorManager.catchError((Throwable) p); } catch (Throwable e) { ErrorManager.catchError(new Throwable("An error occured.")); }
    } else
      original.println(p);
  }

  public void print(Object p) {
    // Guards against objects whose toString returns null, which would otherwise be passed on to
    // the wrapped stream.
    if (p == null || p.toString() == null)
      original.print("null");
    else
      original.print(p);
  }
}
