package com.t4l.doc;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Open Recent menu: the documents most recently opened or saved, newest first, kept in the
 * roaming preferences; choosing one opens it in the menu's frame.
 */
public class RecentDocumentMenu extends JMenu {
	private static final long serialVersionUID = 1L;
	/**
	 * Each path is stored under this prefix plus its position, with 0 the newest (for example
	 * "recent documents.0"); the time of the last entry goes under the prefix plus "last".
	 */
	private static final String PREF_KEY = "recent documents.";
	/** How many documents are remembered at most. */
	private static final int REMEMBERED = 30;

	private final JFrame frame;
	private final int max;

	/**
	 * @param max how many documents the menu shows.
	 */
	public RecentDocumentMenu(JFrame frame, int max) {
		super("Open Recent");
		this.frame = frame;
		this.max = max;
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// Rebuilt on every opening, so files deleted since the last build drop out.
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		// a disabled menu is never selected: it is rebuilt each time its parent menu shows it
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
					rebuild();
			}
		});
		rebuild();
	}

	private void rebuild() {
		removeAll();
		File[] files = getRecentDocuments();
		int count = 0;
		// A missing file is skipped without using up a slot, so up to max existing files still
		// show when some listed ones are gone.
		for (int i = 0; i < files.length && count < max; i++) {
			final File f = files[i];
			if (!f.exists())
				continue;
			JMenuItem item = new JMenuItem(f.getName());
			item.setToolTipText(f.getAbsolutePath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (frame instanceof ApplicationFrame)
						((ApplicationFrame) frame).open(f);
				}
			});
			add(item);
			count++;
		}
		setEnabled(count > 0);
	}

	/** The remembered documents, newest first. */
	private static synchronized File[] getRecentDocuments() {
		Vector v = new Vector();
		PreferenceManager prefs = PreferenceManager.roaming;
		for (int i = 0; i < REMEMBERED; i++) {
			String path = prefs.getString(PREF_KEY + i, null);
			// The first missing key ends the list; documentOpened removes every key past its last
			// entry, so the list has no gaps.
			if (path == null)
				break;
			v.add(new File(path));
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	/**
	 * Puts the document first in the list (it was opened or saved at the given time, in
	 * milliseconds); a file already listed moves up.
	 */
	public static synchronized void documentOpened(File file, long time) {
		if (file == null)
			return;
		File[] old = getRecentDocuments();
		Vector v = new Vector();
		v.add(file.getAbsoluteFile());
		// The new file takes slot 0 and its earlier entry is dropped, so each path appears once
		// and at most REMEMBERED are kept.
		for (int i = 0; i < old.length && v.size() < REMEMBERED; i++) {
			if (!old[i].getAbsoluteFile().equals(file.getAbsoluteFile()))
				v.add(old[i]);
		}
		PreferenceManager prefs = PreferenceManager.roaming;
		// Keys past the new end are removed, so a shorter list leaves no stale entries for
		// getRecentDocuments to read.
		for (int i = 0; i < REMEMBERED; i++) {
			if (i < v.size())
				prefs.setString(PREF_KEY + i, ((File) v.get(i)).getAbsolutePath());
			else
				prefs.remove(PREF_KEY + i);
		}
		prefs.setLong(PREF_KEY + "last", time);
	}
}
