/*
 * Keeps a static registry of movie toolkits and sends import, export, settings and shutdown
 * requests to them. The first call to getFilenameFilter, isAvailable, getFrameImporter or
 * getWritingToolkit loads the optional toolkits by reflection. Lookups go from the newest
 * registered toolkit to the oldest, so a later toolkit wins when two handle the same type. Each
 * toolkit's readable types are also stored in lower case, and getFilenameFilter and
 * supportsReadingFileType use that list.
 */
package com.t4l.animation;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeSet;
import java.util.Vector;

public class MovieUtilities
{
  // registered toolkits; the most recently added one is tried first
  private static Vector movieToolkits = new Vector();

  private static boolean initialized = false;

  /**
    * Is sorted by native ordering (i.e., String.compareTo(String))
    */
  protected static TreeSet readableTypes = new TreeSet();

  public static FilenameFilter getFilenameFilter ()
  {
    initialize();
    // The suffixes come from the sorted set at the time of the call, so toolkits added afterwards
    // are not included.
    FilenameFilter ret = new SuffixFileFilter ((String[])
      readableTypes.toArray(new String[readableTypes.size()]));
    return ret;
  }

  public static void initialize ()
  {
    if (!initialized)
    {
      // Catching Throwable also covers a missing class, a linkage error or a failed cast. In any
      // of those cases the toolkit is simply not registered.
      try
      {
        Class clazz = Class.forName("com.t4l.qt.QTUtils");
        MovieToolkit toolkit = (MovieToolkit) clazz.newInstance();
        addMovieToolkit (toolkit);
      }
      catch (Throwable e)
       {} // toolkit not available
      try
      {
        Class clazz = Class.forName("com.t4l.gif.GifMovieToolkit");
        MovieToolkit toolkit = (MovieToolkit) clazz.newInstance();
        addMovieToolkit (toolkit);
      }
      catch (Throwable e)
       {} // toolkit not available
      // The QuickTime toolkit is added before the GIF toolkit, so GIF is preferred wherever both
      // of them handle a type.
      initialized = true;
    }
  }

  public static void addMovieToolkit (MovieToolkit toolkit)
  {
    movieToolkits.add (toolkit);
    String[] create = toolkit.getReadableFileTypes();
    // Types are stored in lower case so that supportsReadingFileType can match regardless of case.
    for (int i = 0; i < create.length; i++) readableTypes.add(create[i].toLowerCase());
  }

  public static boolean isAvailable (String filetype)
  {
    initialize();
    // The two flags are set independently, so reading and writing may be provided by different
    // toolkits. Names are matched exactly, including case.
    boolean read = false;
    boolean write = false;
    for (int i = movieToolkits.size () - 1; i >= 0; i--)
    {
      String[] types = ((MovieToolkit) movieToolkits.elementAt(i)).getReadableFileTypes();
      for (int j = 0; j < types.length; j++)
      {
        if (types[j].equals(filetype)) read = true;
      }
      types = ((MovieToolkit) movieToolkits.elementAt(i)).getWriteableFileTypes();
      // A toolkit may return null for its writeable types; that counts as writing nothing.
      for (int j = 0; types != null && j < types.length; j++)
      {
        if (types[j].equals(filetype)) write = true;
      }
    }
    if (read && write) return true;
    return false;
  }

  public static void changeMovieSettings (String filetype, String current, Frame prnt,
    Animation anim, boolean async)
    throws UnsupportedOperationException
  {
    // The toolkit is looked up on the caller's thread, so an unsupported type throws here even
    // when async is true.
    final MovieToolkit toolkit = getWritingToolkit (filetype);
    Runnable r = new Runnable ()
    {
      public void run () { toolkit.changeMovieSettings (filetype, current, prnt, anim, PreferenceManager.roaming); }
    };
    if (async) new Thread (r).start (); else r.run ();
  }

  public static boolean supportsReadingFileType (String extension)
  {
    extension = extension.toLowerCase();
    // The initializer is not called here, so this checks only the toolkits registered so far.
    if (readableTypes.contains(extension)) return true;
    return false;
  }

  public static FrameImporter getFrameImporter (File file)
  {
    initialize();
    for (int i = movieToolkits.size () - 1; i >= 0; i--)
    {
      try
      {
        FrameImporter importer = ((MovieToolkit) movieToolkits.elementAt(i)).getFrameImporter (file);
        // A null result, or a thrown error that gets logged, passes the request on to the next
        // older toolkit. Null is returned only when every toolkit fails.
        if (importer == null) continue;
        return importer;
      }
      catch (Throwable t)
      {
        System.err.println ("The following error occurred when the toolkit \"" +
          movieToolkits.elementAt(i).getClass().getName() + "\" tried to create a FrameImporter:");
        ErrorManager.println (t);
      }
    }
    System.err.println ("None of the available movie toolkits could generate a FrameImporter.");
    return null;
  }

  public static void shutdown ()
  {
    // A failing toolkit is logged and skipped, so every toolkit still gets its shutdown call.
    for (int i = movieToolkits.size () - 1; i >= 0; i--)
    {
      try
      {
        ((MovieToolkit) movieToolkits.elementAt(i)).shutdown();
      }
      catch (Throwable t)
      {
        System.err.println ("The following error occurred when the toolkit \"" +
          movieToolkits.elementAt(i).getClass().getName() + "\" tried to shutdown:");
        ErrorManager.println (t);
      }
    }
  }

  public static void exportMovie (Animation animation, ProgressMonitor ProgressMonitor,
    String mimetype, String reference, boolean showBox, File file) throws
  UnsupportedOperationException, UserCancelledException
  {
    String error = getWritingToolkit (mimetype).exportMovie (animation, ProgressMonitor, mimetype, reference, showBox, file, PreferenceManager.roaming);
    // A non-null string from the toolkit is taken as an error message.
    if (error != null) throw new UnsupportedOperationException (error);
  }

  /**
   * The most recently added toolkit that writes the type (ignoring case).
   */
  private static MovieToolkit getWritingToolkit (String filetype) throws UnsupportedOperationException
  {
    initialize();
    for (int i = movieToolkits.size () - 1; i >= 0; i--)
    {
      MovieToolkit toolkit = (MovieToolkit) movieToolkits.elementAt(i);
      String[] types = toolkit.getWriteableFileTypes();
      for (int j = 0; types != null && j < types.length; j++)
      {
        // Types are matched ignoring case, unlike in isAvailable.
        if (types[j].equalsIgnoreCase(filetype)) return toolkit;
      }
    }
    throw new UnsupportedOperationException ("No movie toolkit writes \"" + filetype + "\".");
  }
}
