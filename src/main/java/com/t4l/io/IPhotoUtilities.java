/*
 * Reads the iPhoto library's AlbumData.xml property list from the user's Pictures folder, keeps a
 * reduced copy in a shared static map, and answers album, photo, icon and archive-path queries
 * from that copy. Each public query first calls initialize, which loads the file at most once;
 * cleanPlist strips the parsed data down to the keys the queries read. If the file is missing,
 * unreadable or fails to parse, plist stays null and the queries fall back to empty arrays, null
 * or a default path.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nl.kluivers.joris.plist.Plist4J;

/**
 * This class contains utilities for accessing iPhoto libraries.
 */
public class IPhotoUtilities {
  /**
   * Keys used in the parsed AlbumData dictionaries; cleanPlist keeps only entries stored under
   * these keys.
   */
  public static final String IPHOTONAME         = "iPhoto";
  public static final String APPLICATIONVERSION = "Application Version";
  public static final String ARCHIVEPATH        = "Archive Path";
  public static final String ALBUMS             = "List of Albums";
  public static final String ALBUMNAME          = "AlbumName";
  public static final String ALBUMTYPE          = "Album Type";
  public static final String KEYLIST            = "KeyList";
  public static final String MASTERIMAGELIST    = "Master Image List";
  public static final String CAPTION            = "Caption";
  public static final String COMMENT            = "Comment";
  public static final String IMAGEPATH          = "ImagePath";
  public static final String THUMBPATH          = "ThumbPath";

  /**
   *
   * @return whether or not iPhoto is available on this system
   */
  public static boolean isIPhotoAvailable() {
    // Only non-Windows systems with a readable AlbumData.xml in ~/Pictures/iPhoto Library count as
    // having iPhoto.
    if (OSTricks.usingWindows) return false;
    String home = System.getProperty("user.home");
    String pathToXML = home + File.separator + "Pictures" + File.separator
        + "iPhoto Library" + File.separator + "AlbumData.xml";
    File f = new File(pathToXML);
    if (f.exists() && f.canRead()) return true;
    return false;
  }

  /**
   * Reduced library data built by cleanPlist; it stays null until a load succeeds, and every query
   * checks it first.
   */
  private static Map plist = null;
  /**
   * Set by loadIPhoto before it tries to read, so a failed parse is not retried on later calls.
   */
  private static boolean inited = false;
  /**
   * Initialize this class. This must be called before any other methods can be called
   */
  public static void initialize() {
    if (inited) return;
    // When iPhoto is unavailable, inited is never set, so every later call checks the file again.
    if (!isIPhotoAvailable()) return;
    long s = System.currentTimeMillis();
    loadIPhoto();
    System.out.println("iPhoto loaded: " + (System.currentTimeMillis() - s) + "ms");
  }
  private static void loadIPhoto() {
    long start = System.currentTimeMillis();
    // The flag is set before reading, so an exception below still leaves inited true with plist
    // null.
    if (inited) return;
    inited = true;
    try {
      String pathToXML = null;
      if (OSTricks.usingMac) {
        String home = System.getProperty("user.home");
        pathToXML = home + File.separator + "Pictures" + File.separator
            + "iPhoto Library" + File.separator + "AlbumData.xml";
      } else {
        pathToXML = "C:\\Documents and Settings\\jdoe\\Desktop\\AlbumData.xml";
      }

      File file = new File(pathToXML);
      if (!(file.exists() && file.canRead())) return;
      BufferedReader reader = new BufferedReader(new FileReader(file));
      // The file length in bytes is only a starting capacity; the loop appends whatever the reader
      // returns.
      StringBuffer fileContents = new StringBuffer((int)file.length());
      char[] buffer = new char[4096];
      int read = 0;
      long startLoading = System.currentTimeMillis();
      while ((read = reader.read(buffer)) > 0) {
        fileContents.append(buffer, 0, read);
      }
      Map map = (Map)Plist4J.plistFromData(fileContents.toString());
      long endParsing = System.currentTimeMillis();
      // cleanPlist casts to Hashtable and ArrayList, so any other structure throws
      // ClassCastException. The catch below absorbs it, and plist is left null.
      IPhotoUtilities.plist = cleanPlist(map);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Lists all the iPhoto albums that are available on this system.
   * @return the list of album names
   */
  public static String[] listAlbums() {
    // Names come back in library order; an album dictionary with no AlbumName is listed as
    // "Untitled", and entries that are not Hashtables are skipped.
    initialize();
    if (plist == null) return new String[0];
    Object albumList = plist.get(ALBUMS);
    if (albumList != null && albumList instanceof ArrayList) {
      Vector ret = new Vector();
      ArrayList albums = (ArrayList)albumList;
      Iterator i = albums.iterator();
      while (i.hasNext()) {
        Object v = i.next();
        if (v instanceof Hashtable) {
          Hashtable album = (Hashtable)v;
          String name = "Untitled";
          if (album.get(ALBUMNAME) != null) {
            name = (String)album.get(ALBUMNAME);
          }
          ret.add(name);
        }
      }
      return (String[])ret.toArray(new String[ret.size()]);
    } else {
      return new String[0];
    }
  }
  /**
   * Lists the photo keys of every album with the given name.
   * @param albumName Title of album to load
   * @return keys of the photos in the given album
   */
  public static String[] listFiles(String albumName) {
    // albumName must not be null. Every album whose name matches without regard to case adds its
    // keys, so duplicates are kept. Albums with no name never match, because
    // equalsIgnoreCase(null) is false.
    initialize();
    if (plist == null) return new String[0];
    Object albumList = plist.get(ALBUMS);
    if (albumList != null && albumList instanceof ArrayList) {
      Vector ret = new Vector();
      ArrayList albums = (ArrayList)albumList;
      Iterator i = albums.iterator();
      while (i.hasNext()) {
        Object v = i.next();
        if (v instanceof Hashtable) {
          Hashtable album = (Hashtable)v;
          if (albumName.equalsIgnoreCase((String)album.get(ALBUMNAME))) {
            if (album.get(KEYLIST) != null) {
            ArrayList keys = (ArrayList)album.get(KEYLIST);
            Iterator iter = keys.iterator();
              while (iter.hasNext()) {
                String k = (String)iter.next();
                ret.add(k);
              }
            }
          }
        }
      }
      return (String[])ret.toArray(new String[ret.size()]);
    } else {
      return new String[0];
    }
  }
  /**
   * Gets the information of all the photos in the iPhoto library.
   * @return Hashtable mapping each photo key to its information Hashtable,
   * or null if the library has no image list
   */
  public static Hashtable listAllFiles() {
    initialize();
    // With no library this returns an empty table, but a library with no image list returns null.
    if (plist == null) return new Hashtable();
    Object imageList = plist.get(MASTERIMAGELIST);
    if (imageList != null && imageList instanceof Hashtable) {
      Hashtable images = (Hashtable)imageList;
      Hashtable ret = new Hashtable();
      Set keys = images.keySet();
      Iterator i = keys.iterator();
      while (i.hasNext()) {
        Object key = (Object)i.next();
        Hashtable image = (Hashtable)images.get(key);
        if (image != null) {
          // The new table holds the same image Hashtables, not copies, so changing one changes the
          // shared plist.
          ret.put(key, image);
        }
      }
      return ret;
    } else {
      return null;
    }
  }
  /**
   * Gets information about an iPhoto input specified by a particular key.
   * This can than be used to access the image itself (ImagePath) or the thumbnail (ThumbPath)
   * @param id the unique ID of a photo
   * @return the photo specified
   */
  public static Hashtable getPhoto(String id) {initialize();
    // The returned Hashtable is the shared entry from plist. After cleanPlist it holds at most
    // Caption, Comment, ImagePath and ThumbPath.
    if (plist == null) return null;
    Object imageList = plist.get(MASTERIMAGELIST);
    if (imageList != null && imageList instanceof Hashtable) {
      Hashtable images = (Hashtable)imageList;
      if (images.get(id) != null) {
        Hashtable image = (Hashtable)images.get(id);
        return image;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  /**
   * Used to reduce the footprint of the full plist data.
   * @param plist the data being parsed
   * @return a reduced plist
   */
  private static Map cleanPlist(Map plist) {
    // Only the version, archive path, albums (name, type, key list) and images (caption, comment,
    // image and thumbnail paths) survive. For example, an album with AlbumName, Album Type,
    // KeyList and five other keys becomes a Hashtable with just those three.
    Hashtable newPlist = new Hashtable();
    if (plist.containsKey(APPLICATIONVERSION)) {
      newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
    }
    if (plist.containsKey(ARCHIVEPATH)) {
      newPlist.put(ARCHIVEPATH, plist.get(ARCHIVEPATH));
    }
    Object albumList = plist.get(ALBUMS);
    if (albumList != null) {
      ArrayList newAlbums = new ArrayList();
      ArrayList albums = (ArrayList)albumList;
      Iterator i = albums.iterator();
      while (i.hasNext()) {
        Object v = i.next();
        if (v instanceof Hashtable) {
          Hashtable newAlbum = new Hashtable();
          Hashtable album = (Hashtable)v;
          if (album.get(ALBUMNAME) != null) {
            newAlbum.put(ALBUMNAME, album.get(ALBUMNAME));
          }
          if (album.get(ALBUMTYPE) != null) newAlbum.put(ALBUMTYPE, album.get(ALBUMTYPE));
          if (album.get(KEYLIST) != null) newAlbum.put(KEYLIST, album.get(KEYLIST));
          // Album entries that are not Hashtables are dropped, so listAlbums sees only
          // dictionaries.
          newAlbums.add(newAlbum);
        }
      }
      newPlist.put(ALBUMS, newAlbums);
    }
    Object ilist = plist.get(MASTERIMAGELIST);
    if (ilist != null) {
      Hashtable newImages = new Hashtable();
      Hashtable images = (Hashtable)ilist;
      Set imageKeys = images.keySet();
      Iterator iter = imageKeys.iterator();
      while (iter.hasNext()) {
        Object key = iter.next();
        Hashtable newImage = new Hashtable();
        Hashtable image = (Hashtable)images.get(key);
        if (image.get(CAPTION) != null) newImage.put(CAPTION, image.get(CAPTION));
        if (image.get(COMMENT) != null) newImage.put(COMMENT, image.get(COMMENT));
        if (image.get(IMAGEPATH) != null) newImage.put(IMAGEPATH, image.get(IMAGEPATH));
        if (image.get(THUMBPATH) != null) newImage.put(THUMBPATH, image.get(THUMBPATH));
        // Every image key is kept even when none of the four fields exist, so its value is then an
        // empty Hashtable.
        newImages.put(key, newImage);
      }
      newPlist.put(MASTERIMAGELIST, newImages);
      return newPlist;
    } else {
      return newPlist;
    }
  }

  /**
   * Loads the iPhoto icon matching the type of the named album.
   * @param albumName
   * @return buffered image, to be put on the UI
   */
  public static BufferedImage getAlbumIcon(String albumName) {
    initialize();
    if (plist == null) return null;
    // The literal is the same key as APPLICATIONVERSION.
    String version = (String)plist.get("Application Version");
    Object albumList = plist.get(ALBUMS);
    if (albumList != null && albumList instanceof ArrayList) {
      Vector ret = new Vector();
      ArrayList albums = (ArrayList)albumList;
      Iterator i = albums.iterator();
      while (i.hasNext()) {
        Object v = i.next();
        if (v instanceof Hashtable) {
          Hashtable album = (Hashtable)v;
          // Only the first album whose name matches chooses the icon. If none matches, the method
          // returns null.
          if (albumName.equalsIgnoreCase((String)album.get(ALBUMNAME))) {
            String type = (String)album.get(ALBUMTYPE);
            String iconPath = "/Applications/iPhoto.app/Contents/Resources/";
            // The file set is chosen by the first character of the version string. For example,
            // version "5.0.4" with type "Smart" loads sl-icon_smartAlbum.tiff, and a null type
            // means the library itself.
            if (version.startsWith("6") || version.startsWith("5") || version.startsWith("4")) {
              if (type == null) iconPath += "sl-icon_library.tiff";
              else if (type.equals("Special Roll")) iconPath += "sl-icon_roll.tiff";
              else if (type.equals("Special Month")) iconPath += "sl-icon_cal.tiff";
              else if (type.equals("Smart")) iconPath += "sl-icon_smartAlbum.tiff";
              else if (type.equals("Regular")) iconPath += "sl-icon_album.tiff";
              else if (type.equals("Book")) iconPath += "sl-icon_book.tiff";
              else if (type.equals("Slideshow")) iconPath += "sl-icon_slideshow.tiff";
              else
                iconPath += "sl-icon_album.tiff";
            } else if (version.startsWith("2")) {
              // Version 2 has fewer icon files, so Special Month, Smart and Book albums use the
              // plain album icon.
              if (type == null) iconPath += "library_local.tif";
              else if (type.equals("Special Roll")) iconPath += "roll-open.tif";
              else if (type.equals("Regular")) iconPath += "album_local.tif";
              else if (type.equals("Slideshow")) iconPath += "slideshow.tif";
              else iconPath += "album_local.tif";
            } else {
              System.err.println("IPhotoUtils: Unknown application version. Cannot load image from album \""+albumName+
                  "\" version: "+version);
            }
            // The image is read from the installed iPhoto application bundle, not from the
            // library.
            return ImageUtilities.createBufferedImage(new File(iconPath));
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   *
   * @return the root iPhoto archive folder
   */
  public static String getArchivePath() {
	initialize();
    String archivePath = null;
    if (plist != null) archivePath = (String)plist.get(ARCHIVEPATH);
    // The literal strings "null" and "(null)" are treated as no path, so the default library
    // folder is used.
    if (archivePath != null && 
		(archivePath.equalsIgnoreCase("null") || archivePath.equalsIgnoreCase("(null)"))) archivePath = null;
    if (archivePath == null) {
      archivePath = System.getProperty("user.home")+File.separator+"Pictures"+File.separator+"iPhoto Library";
    }
    return archivePath;
  }
}
