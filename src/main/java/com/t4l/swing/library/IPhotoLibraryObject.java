/*
 * Lists the Mac photo library in two levels, through IPhotoUtilities: the top object (no parent)
 * lists album objects, each with the top object as parent, and an album lists FileLibraryObjects
 * for its photo files, with the album as their parent so going back returns to it. Whether an
 * object is an album depends only on having a parent, and equals compares both name and level.
 * Search walks the albums by name only, never file contents.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.IPhotoUtilities;
import com.t4l.swing.SortedListModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * The photo albums of the Mac photo library: the top object lists the albums, an album lists its
 * photos (as files on the disk).
 */
public class IPhotoLibraryObject implements LibraryObject {
	final LibraryPanel panel;
	final String name;
	final IPhotoLibraryObject parent;

	/** The top object, listing the albums, shown under the given name. */
	public IPhotoLibraryObject(LibraryPanel panel, String name) {
		this(panel, name, null);
	}

	IPhotoLibraryObject(LibraryPanel panel, String name, IPhotoLibraryObject parent) {
		this.panel = panel;
		this.name = name;
		this.parent = parent;
	}

	boolean isAlbum() {
		return parent != null;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public boolean isContainer() {
		return true;
	}

	/** The photos of this album that exist on the disk. */
	File[] photoFiles() {
		// Looks up each key of the album's photos, skipping a missing record or image path, a file
		// not on the disk, and a second key with the same path.
		String[] keys = IPhotoUtilities.listFiles(name);
		Vector files = new Vector();
		for (int i = 0; i < keys.length; i++) {
			Hashtable photo = IPhotoUtilities.getPhoto(keys[i]);
			if (photo == null)
				continue;
			Object path = photo.get(IPhotoUtilities.IMAGEPATH);
			if (path == null)
				continue;
			File f = new File(path.toString());
			if (f.exists() && !files.contains(f))
				files.add(f);
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	public LibraryObject[] listChildren(SortedListModel childList) {
		LibraryObject[] children;
		if (!isAlbum()) {
			String[] albums = IPhotoUtilities.listAlbums();
			Vector v = new Vector();
			for (int i = 0; i < albums.length; i++) {
				IPhotoLibraryObject album = new IPhotoLibraryObject(panel, albums[i], this);
				// Drops a repeated album name, since albums with equal names are equal.
				if (!v.contains(album))
					v.add(album);
			}
			children = (LibraryObject[]) v.toArray(new LibraryObject[v.size()]);
		} else {
			File[] files = photoFiles();
			children = new LibraryObject[files.length];
			for (int i = 0; i < files.length; i++)
				children[i] = new FileLibraryObject(panel, files[i], this);
		}
		Arrays.sort(children, getPreferredComparator());
		return children;
	}

	public int getChildCount() {
		if (!isAlbum())
			return IPhotoUtilities.listAlbums().length;
		// Counts the album's keys without looking them up, so it can exceed the number of photos
		// listChildren returns.
		return IPhotoUtilities.listFiles(name).length;
	}

	/**
	 * Finds the photos (of every album, or of this album) whose name holds the text.
	 */
	public LibraryObject[] searchChildren(String toSearch, SortedListModel childList,
			boolean searchText, Cancellable c) {
		String query = toSearch.toLowerCase();
		Vector found = new Vector();
		// The cast on the next line holds because the top object's children are all albums built
		// above.
		LibraryObject[] albums = isAlbum() ? new LibraryObject[] { this } : listChildren(childList);
		for (int a = 0; a < albums.length; a++) {
			LibraryObject[] photos = ((IPhotoLibraryObject) albums[a]).listChildren(childList);
			for (int i = 0; i < photos.length; i++) {
				// On cancel, returns the photos found so far, unsorted.
				if (c != null && c.isCancelled())
					return (LibraryObject[]) found.toArray(new LibraryObject[found.size()]);
				// A photo in several albums is one FileLibraryObject by file, so it is listed
				// once.
				if (photos[i].getName().toLowerCase().indexOf(query) != -1 && !found.contains(photos[i]))
					found.add(photos[i]);
			}
		}
		LibraryObject[] result = (LibraryObject[]) found.toArray(new LibraryObject[found.size()]);
		Arrays.sort(result, getPreferredComparator());
		return result;
	}

	public Object getObject() {
		return name;
	}

	public LibraryObject getParent() {
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		LibraryFileLabel label = new LibraryFileLabel(this);
		BufferedImage icon = null;
		try {
			if (isAlbum())
				icon = IPhotoUtilities.getAlbumIcon(name);
		} catch (RuntimeException e) {
			icon = null;
		}
		if (icon == null)
			icon = label.getDefaultDirectoryImage();
		label.text = name;
		label.setText(name);
		label.setToolTipText(name);
		if (icon != null)
			label.setIcon(new ImageIcon(icon));
		// the icon is final: the background icon updater must not replace it
		label.iconLoaded = true;
		return label;
	}

	public Comparator getPreferredComparator() {
		return FileLibraryObject.COMPARATOR;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IPhotoLibraryObject))
			return false;
		IPhotoLibraryObject o = (IPhotoLibraryObject) obj;
		return o.name.equals(name) && o.isAlbum() == isAlbum();
	}

	public int hashCode() {
		// Equal objects always share a name, so hashing the name alone matches equals.
		return name.hashCode();
	}
}
