package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.SortedListModel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * A page or a picture of the online picture library (pages are read by P4LBrowser.readLinks).
 * The top object is the site's home page; a page lists the pages it links to with a query
 * (categories, search results: shown as folders, named by the link text) and the pictures it
 * shows (named by their alternative text or file name). A picture is not a container; picking
 * it downloads it.
 */
public class Pics4LearningLibraryObject implements LibraryObject {
	final LibraryPanel panel;
	final ExtendedURL url;
	final LibraryObject parent;
	final boolean home;

	/** The home page of the site. */
	public Pics4LearningLibraryObject(LibraryPanel panel) {
		// toURL turns a malformed home address into a RuntimeException here.
		this(panel, new ExtendedURL(toURL(P4LBrowser.HOME), "Pics4Learning"), null, true);
	}

	public Pics4LearningLibraryObject(LibraryPanel panel, URL url) {
		this(panel, new ExtendedURL(url), null, false);
	}

	public Pics4LearningLibraryObject(LibraryPanel panel, ExtendedURL url) {
		this(panel, url, null, false);
	}

	Pics4LearningLibraryObject(LibraryPanel panel, ExtendedURL url, LibraryObject parent, boolean home) {
		this.panel = panel;
		this.url = url;
		this.parent = parent;
		this.home = home;
	}

	private static URL toURL(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getName() {
		// The link text is used first. Otherwise the name is the last path segment without its
		// suffix: "/pics/tree.jpg" gives "tree" and "/cats/" gives "cats". A name starting with a
		// dot is kept whole.
		if (url.getName() != null)
			return url.getName();
		String f = url.getURL().getPath();
		if (f.endsWith("/"))
			f = f.substring(0, f.length() - 1);
		f = f.substring(f.lastIndexOf('/') + 1);
		int dot = f.lastIndexOf('.');
		return dot > 0 ? f.substring(0, dot) : f;
	}

	public String toString() {
		return getName();
	}

	public boolean isContainer() {
		// The home page is always a container; other pages are containers only when the address
		// has a query.
		return home || url.getURL().toString().indexOf('?') != -1;
	}

	/**
	 * Reads the page and lists what it links to; an empty list when the page cannot be read.
	 */
	public LibraryObject[] listChildren(SortedListModel childList) {
		if (!isContainer())
			return new LibraryObject[0];
		Vector links;
		try {
			links = P4LBrowser.readLinks(url.getURL());
		} catch (IOException e) {
			// The error is logged and the page lists as empty.
			System.err.println("Unable to read " + url.getURL() + ": " + e);
			return new LibraryObject[0];
		}
		LibraryObject[] children = new LibraryObject[links.size()];
		for (int i = 0; i < children.length; i++)
			children[i] = new Pics4LearningLibraryObject(panel, (ExtendedURL) links.get(i), this, false);
		Arrays.sort(children, getPreferredComparator());
		return children;
	}

	/** The number of links of the page is only known once it is read. */
	public int getChildCount() {
		// -1 means the count is unknown until the page is read.
		return -1;
	}

	/**
	 * Finds, on this page and the pages it links to, the pictures and pages whose name holds the
	 * text.
	 */
	public LibraryObject[] searchChildren(String toSearch, SortedListModel childList,
			boolean searchText, Cancellable c) {
		String query = toSearch.toLowerCase();
		Vector found = new Vector();
		LibraryObject[] children = listChildren(childList);
		// The search goes only two levels deep: first matching children of any kind, then, under
		// each non-matching page, matching pictures.
		for (int i = 0; i < children.length; i++) {
			// A cancelled search keeps and sorts what it has found.
			if (c != null && c.isCancelled())
				break;
			if (children[i].getName().toLowerCase().indexOf(query) != -1) {
				if (!found.contains(children[i]))
					found.add(children[i]);
			} else if (children[i].isContainer()) {
				LibraryObject[] grand = children[i].listChildren(childList);
				for (int j = 0; j < grand.length; j++) {
					if (!grand[j].isContainer() && grand[j].getName().toLowerCase().indexOf(query) != -1
							&& !found.contains(grand[j]))
						found.add(grand[j]);
				}
			}
		}
		LibraryObject[] result = (LibraryObject[]) found.toArray(new LibraryObject[found.size()]);
		Arrays.sort(result, getPreferredComparator());
		return result;
	}

	public Object getObject() {
		return url;
	}

	public LibraryObject getParent() {
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		LibraryFileLabel label = new LibraryFileLabel(this);
		label.initialize(null, url);
		if (home) {
			// The home page always shows the folder image.
			label.setIcon(new ImageIcon(label.getDefaultDirectoryImage()));
			// the folder icon is final: the background icon updater must not fetch the page
			label.iconLoaded = true;
		}
		return label;
	}

	public Comparator getPreferredComparator() {
		return FileLibraryObject.COMPARATOR;
	}

	public boolean equals(Object obj) {
		// Equality depends on the address string alone; name, parent and home flag are ignored.
		return obj instanceof Pics4LearningLibraryObject
				&& ((Pics4LearningLibraryObject) obj).url.getURL().toString().equals(url.getURL().toString());
	}

	public int hashCode() {
		return url.getURL().toString().hashCode();
	}
}
