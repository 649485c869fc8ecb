package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.win32.registry.Registry;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Shared file-type suffixes, file filters, resource loading and debugging state for the
 * Tech4Learning programs; every member is static.
 */
public class Tech4Learning {
  public static String WEBBLENDER_FILE = "wbs";

  public static String WEBBLENDER_TEMPLATE = "wbx";

  public static String WEBBLENDERSHARE_FILE = "wbl";

  public static String TWIST_FILE = "twi";

  public static String TWIST_TEMPLATE = "twx";

  public static String IMAGEBLENDER_FILE = "ibf";

  public static String IMAGEBLENDER_TEMPLATE = "ibx";

  public static String PIXIE_FILE = "pxi";

  public static String PIXIE_TEMPLATE = "pxt";

  public static String VIDEOBLENDER_FILE = "vbd";

  public static String VIDEOBLENDER_TEMPLATE = "vbt";

  /**
   * These filters are built from the suffix fields at class initialization, so assigning a new
   * value to a suffix field later does not change them.
   */
  public static final FilenameFilter TWIST_FILEFILTER =
    new SuffixFileFilter(new String[] {TWIST_FILE, TWIST_TEMPLATE });

  public static final FilenameFilter IB_FILEFILTER =
    new SuffixFileFilter(new String[] {IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE });

  public static final FilenameFilter PIXIE_FILEFILTER =
    new SuffixFileFilter(new String[] {PIXIE_FILE, PIXIE_TEMPLATE });

  public static final FilenameFilter WB_FILEFILTER =
    new SuffixFileFilter(
      new String[] { WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });

  /**
   * Accepts only project files; VIDEOBLENDER_TEMPLATE is not included.
   */
  public static final FilenameFilter VB_FILEFILTER =
    new SuffixFileFilter(
      new String[] { VIDEOBLENDER_FILE });

  /**
   * Accepts the two WebBlender suffixes that WB_FILEFILTER has besides the plain project file.
   */
  public static final FilenameFilter WBSHARE_FILEFILTER =
    new SuffixFileFilter(new String[] { WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });

  public static final FilenameFilter SH_FILEFILTER = WBSHARE_FILEFILTER;

  public static final FilenameFilter SNIPPET_FILEFILTER =
    new SuffixFileFilter(new String[] { "snippet", "snippets" });

  /**
   * This list repeats the suffixes of the filters combined in GRAPHIC_FILEFILTER, so the two must
   * be changed together.
   */
  public static final String[] GRAPHIC_SUFFIXES =
    {
      TWIST_FILE,
      TWIST_TEMPLATE,
      IMAGEBLENDER_FILE,
      IMAGEBLENDER_TEMPLATE,
      PIXIE_FILE,
      PIXIE_TEMPLATE,
      "snippet",
      "snippets" };

  /**
   * The description string comes from the message bundle when the class initializes.
   */
  public static final FilenameFilter GRAPHIC_FILEFILTER =
    new CombinedFilenameFilter(
      new FilenameFilter[] {
        TWIST_FILEFILTER,
        SNIPPET_FILEFILTER,
        PIXIE_FILEFILTER,
        IB_FILEFILTER },
      Messages.getString("Tech4Learning.SupportedImages"));

  public static final FilenameFilter GRAPHIC_AND_IMAGE_FILEFILTER =
    new CombinedFilenameFilter(
      GRAPHIC_FILEFILTER,
      ImageUtilities.getFilenameFilter(),
      Messages.getString("Tech4Learning.SupportedFiles"));

  public static final FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER =
    new CombinedFilenameFilter(
      GRAPHIC_FILEFILTER,
      ImageUtilities.getFilenameFilter(),
      MovieUtilities.getFilenameFilter(),
      Messages.getString("Tech4Learning.SupportedFiles"));

  private static boolean debugging;

  public static java.awt.Image frameIconImage = null;

  /**
   * Tells whether the program is running in debugging mode.
   * Debugging mode has not extra bearing on the program
   * unless it the program uses this mode through this flag.
   * It is up to the program to implement debugging mode.
   *
   * @return Whether the program is running in debugging mode
   */
  public static boolean isDebugging() {
    return debugging;
  }

  /**
   * Turns on or off the program's debugging mode.
   * Debugging mode has not extra bearing on the program
   * unless it the program uses this mode through this flag.
   * It is up to the program to implement debugging mode.
   *
   * @param debug Turns on or off the program's debugging mode
   */
  public static void setDebugging(boolean debug) {
    debugging = debug;
  }

  /**
   * Looks for the named shared directory, first in the T4L media
   * folder from the Windows registry, then by searching the disk.
   *
   * @param name The name of the directory
   * @return The directory, or null if it was not found
   */
  static public java.io.File findSharedDirectory(String name) {
    java.io.File folder = null;
    if (OSTricks.usingWindows) {
      // The separator and name are appended before the null check, so path is never null here and
      // the check below always passes.
      String path =
        Registry.getT4LMediaFolder() + java.io.File.separator + name;
      if (path != null) {
        java.io.File candidate = new java.io.File(path);
        // The registry path is used only if it names an existing, readable directory; otherwise
        // the disk search below runs.
        if (candidate.exists() && candidate.canRead() && candidate.isDirectory())
          folder = candidate;
      }
    }
    boolean searchedYet = false;
    if (folder == null) {
      // searchedYet is a local set to false just above, so this branch always runs and the search
      // always reports to System.out.
      if (!searchedYet) {
        folder = MiscIO.findFile(name, System.out, false);
        searchedYet = true;
      } else
        folder = MiscIO.findFile(name, null, false);
    }
    // The inner exists() check means a search result that no longer exists on disk is returned as
    // null.
    if (folder != null) {
      if (folder != null && folder.exists())
        return folder;
      else
        return null;
    } else
      return null;
  }

  /**
   * Returns the image loaded from the named resource.
   *
   * @param resourceName The name of the resource
   * @return The image loaded from the resource
   */
  static public BufferedImage getImage(String resourceName) {
    if (resourceName == null)
      throw new NullPointerException(
        Messages.getString("Tech4Learning.NullResourceError"));

    // The class object is cached in tech4LearningClass; the lookup is not synchronized, so two
    // threads may both resolve it, which only repeats the same work.
    Class localTech4LearningClass = tech4LearningClass;
    if (localTech4LearningClass == null) {
      try {
        localTech4LearningClass = Class.forName("com.t4l.Tech4Learning");
      } catch (java.lang.ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      tech4LearningClass = localTech4LearningClass;
    }

    // Resolved through Class.getResource, so a name without a leading slash is relative to the
    // com/t4l package.
    URL resource = localTech4LearningClass.getResource(resourceName);
    // A missing resource is reported as a NullPointerException that names the resource rather than
    // as null.
    if (resource == null)
      throw new NullPointerException(
        Messages.getString("Tech4Learning.MissingResourceError")
          + ": \""
          + resourceName
          + "\"");

    return ImageUtilities.getBufferedImage(resource);
  }

  /**
   * Returns a mouse cursor with the given
   * name, hot spot, and description.
   *
   * @param resourceName The name of the resource
   * @param hotSpot The hot spot
   * @param description The description
   * @return A mouse cursor with the given
   *   name, hot spot, and description
   */
  static public Cursor createCursor(
    String resourceName,
    Point hotSpot,
    String description) {
    BufferedImage image = getImage(resourceName);
    if (image == null)
      throw new NullPointerException(
        Messages.getString("Tech4Learning.MissingResourceError")
          + ": \""
          + resourceName
          + "\"");

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    // The toolkit picks the nearest supported cursor size; for example a 20x20 image may get a
    // 32x32 cursor.
    Dimension bestSize =
      toolkit.getBestCursorSize(image.getWidth(), image.getHeight());
    // The image is drawn at the top-left corner of the cursor-sized canvas, so a larger image is
    // cropped and a smaller one is padded.
    BufferedImage cursorImage =
      ImageUtilities.checkoutImage(
        bestSize.width,
        bestSize.height,
        BufferedImage.TYPE_INT_ARGB,
        true);
    Graphics2D graphics = cursorImage.createGraphics();
    graphics.drawImage(image, 0, 0, null);
    graphics.dispose();

    // The hot spot is in cursor-image coordinates and is passed through unchanged.
    Cursor cursor = toolkit.createCustomCursor(cursorImage, hotSpot, description);

    return cursor;
  }

  /**
   * Returns an icon made from the named image resource.
   *
   * @param resourceName The name of the resource
   * @return An icon made from the image resource
   */
  static public ImageIcon getIcon(String resourceName) {
    BufferedImage image = getImage(resourceName);

    return new ImageIcon(image);
  }

  /**
   * Returns an icon made from the macResourceName image on the
   * Macintosh OS, or from the defaultResourceName image
   * if not using the Macintosh OS.
   *
   * @param macResourceName The name of the Mac resource
   * @param defaultResourceName The name of the default resource
   * @return The icon for the current platform
   */
  static public ImageIcon getPIcon(
    String macResourceName,
    String defaultResourceName) {
    // A null resource name for the chosen platform throws from getImage.
    if (OSTricks.usingMac)
      return new ImageIcon(getImage(macResourceName));
    else
      return new ImageIcon(getImage(defaultResourceName));
  }

  /**
   * Cached class used to look up resources.
   */
  static Class tech4LearningClass;
}
