package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * The MovieToolkit is a way for the front end of this program to generically
 * interact with the available movie classes.
 */
public interface MovieToolkit
{
  /**
   * Returns an importer for the given file, or <code>null</code> if this
   * toolkit can't read it. Callers should be prepared for exceptions.
   */
  public FrameImporter getFrameImporter (File file);
  /**
   * Exports the animation to the file, optionally showing a dialog that lets
   * the user set the various options first.
   */
  public String exportMovie (Animation animation, ProgressMonitor ProgressMonitor,
    String mimetype, String reference, boolean showBox, File file, PreferenceManager prefMan);
  /**
    * Movie toolkits that support exporting should return appropriate strings.
    */
  public String[] getWriteableFileTypes ();
  /**
    * Movie toolkits that support importing should return appropriate strings.
    */
  public String[] getReadableFileTypes ();
  /**
    * Allows the interactive changing of movie settings for a particular
    * filetype. The toolkit can use the frame as the owner of dialog boxes.
    */
  public boolean changeMovieSettings (String filetype, String current, Frame prnt,
    Animation animation, PreferenceManager prefman);
  /**
    * Called by MovieUtilities at deinitialization
    */
  public void shutdown ();
}
