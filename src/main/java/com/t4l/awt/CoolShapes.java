package com.t4l.awt;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The shapes offered for drawing: the ones the program adds (as URLs of
 * snippet files) followed by the shapes the user saved in the shapes folder.
 */
public class CoolShapes {

	/** The shapes shared by every window. */
	public static final CoolShapes global = new CoolShapes();

	/** The suffix of saved shapes. */
	public static final String SUFFIX = "snippet";

	/**
	 * The added URLs are kept as strings, so the same snippet is not read twice.
	 */
	Vector urls = new Vector();

	Vector builtIn = new Vector();

	Vector saved = new Vector();

	Vector listeners = new Vector();

	/**
	 * The folder shapes are saved to: the installed "Shapes" media folder, or a
	 * "Shapes" folder in the user's documents.
	 */
	public static File findDefaultDirectory() {
		File f = null;
		try {
			// Any failure, even an error, falls back to the documents folder.
			f = MiscIO.getMediaDirectory("Shapes");
		} catch (Throwable t) {
		}
		if (f == null) {
			String docs = MiscIO.mydocuments;
			if (docs == null)
				docs = System.getProperty("user.home");
			f = new File(docs, "Shapes");
		}
		return f;
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	protected void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		// Iterates over a copy, so listeners may add listeners while being notified.
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++)
			((ChangeListener) l[a]).stateChanged(e);
	}

	/** Adds shapes read from snippet files; null entries and unreadable files are skipped. */
	public synchronized void add(URL[] shapes) {
		for (int a = 0; a < shapes.length; a++) {
			if (shapes[a] == null || urls.contains(shapes[a].toString()))
				continue;
			try {
				VisualMember[] m = VisualMember.createVisualMember(shapes[a], null);
				for (int b = 0; b < m.length; b++)
					builtIn.add(m[b]);
				// The URL is recorded only after reading succeeded, so a failed URL is tried again
				// on a later add.
				urls.add(shapes[a].toString());
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		// The folder is read on the first add, and again on later adds while it has given no
		// shapes.
		if (saved.size() == 0)
			readSaved();
		fireChange();
	}

	private void readSaved() {
		saved.clear();
		File dir = findDefaultDirectory();
		// A missing folder lists as null, which leaves no saved shapes.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		// Sorted so the saved shapes keep a stable order.
		java.util.Arrays.sort(files);
		for (int a = 0; a < files.length; a++) {
			// The suffix matches in any case.
			if (!files[a].isFile() || !files[a].getName().toLowerCase().endsWith("." + SUFFIX))
				continue;
			try {
				VisualMember[] m = VisualMember.createVisualMember(files[a], null);
				for (int b = 0; b < m.length; b++)
					saved.add(m[b]);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	/** Reads the shapes folder again, after a shape was saved there. */
	public synchronized void updateFiles() {
		readSaved();
		fireChange();
	}

	/** Every shape: the added ones, then the saved ones. */
	public synchronized VisualMember[] getVisualMembers() {
		VisualMember[] m = new VisualMember[builtIn.size() + saved.size()];
		for (int a = 0; a < builtIn.size(); a++)
			m[a] = (VisualMember) builtIn.get(a);
		for (int a = 0; a < saved.size(); a++)
			m[builtIn.size() + a] = (VisualMember) saved.get(a);
		return m;
	}
}
