package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * A file or folder of the disk in the library. A folder lists its subfolders and the files the
 * library panel's filter accepts (pictures and text), leaving out hidden files and the folder's
 * own index icon, in natural order of their names.
 */
public class FileLibraryObject implements LibraryObject {
	static final Comparator COMPARATOR = new LibraryFileLabelComparator();

	final LibraryPanel panel;
	final File file;
	final LibraryObject parent;

	public FileLibraryObject(LibraryPanel panel, File file) {
		this(panel, file, null);
	}

	/**
	 * @param parent the object to go back to from this one, or null for the folder that holds
	 * the file
	 */
	public FileLibraryObject(LibraryPanel panel, File file, LibraryObject parent) {
		this.panel = panel;
		this.file = file;
		this.parent = parent;
	}

	public String getName() {
		if (file.isDirectory())
			return file.getName();
		return MiscIO.getFileNameWithoutSuffix(file.getName());
	}

	public String toString() {
		return getName();
	}

	public boolean isContainer() {
		return file.isDirectory();
	}

	/** Whether a file of a folder is shown in the library. */
	boolean accepts(File f) {
		String name = f.getName();
		// Names starting with a dot are left out even where the platform does not mark them
		// hidden.
		if (name.startsWith(".") || f.isHidden())
			return false;
		// Subfolders bypass the panel's filter, so every visible folder is shown.
		if (f.isDirectory())
			return true;
		if (name.equalsIgnoreCase(FileLabel.INDEX_ICON) || name.equalsIgnoreCase(FileLabel.INDEX_ICON_NEWHOTNESS))
			return false;
		// Without a panel or a filter, every file is accepted.
		if (panel == null || panel.combinedFilter == null)
			return true;
		return panel.combinedFilter.accept(f.getParentFile(), name);
	}

	File[] listAccepted() {
		if (!file.isDirectory())
			return new File[0];
		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return accepts(f);
			}
		});
		// listFiles gives null when the folder cannot be read; that case lists as empty.
		return files == null ? new File[0] : files;
	}

	public LibraryObject[] listChildren(SortedListModel childList) {
		File[] files = listAccepted();
		LibraryObject[] children = new LibraryObject[files.length];
		for (int i = 0; i < files.length; i++)
			children[i] = new FileLibraryObject(panel, files[i], this);
		Arrays.sort(children, getPreferredComparator());
		return children;
	}

	public int getChildCount() {
		// -1 marks a file, which has no children.
		if (!file.isDirectory())
			return -1;
		return listAccepted().length;
	}

	/**
	 * Finds the files in this folder and all its subfolders whose name holds the text (ignoring
	 * case); with searchText, text files whose contents hold it are found too. Stops early, with
	 * what was found so far, when c is cancelled.
	 */
	public LibraryObject[] searchChildren(String toSearch, SortedListModel childList,
			boolean searchText, Cancellable c) {
		Vector found = new Vector();
		// Lowered once here; names and text lines are lower-cased before being compared with it.
		search(this, toSearch.toLowerCase(), searchText, c, found);
		LibraryObject[] result = (LibraryObject[]) found.toArray(new LibraryObject[found.size()]);
		Arrays.sort(result, getPreferredComparator());
		return result;
	}

	private void search(FileLibraryObject dir, String query, boolean searchText, Cancellable c, Vector found) {
		File[] files = dir.listAccepted();
		// Sorted, so files are searched in path order.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			// Checked before each file, including inside subfolders; a cancelled search keeps what
			// it has found.
			if (c != null && c.isCancelled())
				return;
			FileLibraryObject child = new FileLibraryObject(panel, files[i], dir);
			if (files[i].isDirectory()) {
				// Folders are searched but never added to the results, even when their name
				// matches.
				search(child, query, searchText, c, found);
			} else if (child.getName().toLowerCase().indexOf(query) != -1
					|| (searchText && textContains(files[i], query))) {
				found.add(child);
			}
		}
	}

	/** Whether a .txt file contains the (lower case) text. */
	static boolean textContains(File f, String query) {
		// Only .txt files are read.
		if (!MiscIO.getSuffix(f).equalsIgnoreCase("txt"))
			return false;
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.toLowerCase().indexOf(query) != -1)
						return true;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A file that cannot be read counts as no match.
			return false;
		}
		return false;
	}

	public Object getObject() {
		return file;
	}

	public LibraryObject getParent() {
		if (parent != null)
			return parent;
		File p = file.getParentFile();
		// Without a given parent, this is the folder holding the file; it is null at a root.
		return p == null ? null : new FileLibraryObject(panel, p);
	}

	public LibraryFileLabel getLibraryFileLabel() {
		LibraryFileLabel label = new LibraryFileLabel(this);
		label.initialize(file, null);
		return label;
	}

	public Comparator getPreferredComparator() {
		return COMPARATOR;
	}

	public boolean equals(Object obj) {
		// Equality depends on the file alone; panel and parent are ignored.
		return obj instanceof FileLibraryObject && ((FileLibraryObject) obj).file.equals(file);
	}

	public int hashCode() {
		return file.hashCode();
	}
}
