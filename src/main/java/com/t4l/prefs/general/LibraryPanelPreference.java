/*
 * Builds a settings panel that chooses which built-in library sources are shown and keeps a list
 * of extra library folders. The constructor creates the check boxes, wires up the add and delete
 * buttons and lays everything out. load copies the stored roaming values into the controls and
 * rebuilds the folder list, and save writes the controls back. The folder list and libraryTable
 * are kept in step: the list shows each folder's name, and the table maps that name to the
 * absolute path that gets saved. The My Documents, My Pictures and iPhoto boxes exist only when
 * their source is present, so every use of them checks for null first.
 */
package com.t4l.prefs.general;

import com.t4l.UserCancelledException;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This preference panel lets the user choose which libraries are shown and
 * add or remove custom library folders.
 * 
 */
public class LibraryPanelPreference extends Preference {
	JLabel showLibraryLabel = new JLabel(Messages.getString("prefsShowLibrariesLabel"));

	/**
	 * The My Documents, My Pictures and iPhoto boxes stay null when the constructor finds their
	 * source missing; the other four are always created.
	 */
	JCheckBox showMyDocuments, showMyPictures, showAnimations, showButtons, showClipArt, showPhotos, showiPhoto;

	JLabel addLibraryLabel = new JLabel(Messages.getString("prefsAddLibrariesLabel"));

	JButton addLibraryButton = new JButton(Messages.getString("prefsAdd"));

	JButton deleteLibraryButton = new JButton(Messages.getString("prefsDelete"));

	/**
	 * Shows folder names only; the full path for each name lives in libraryTable.
	 */
	JList libraryList = new JList(new DefaultListModel());

	/**
	 * Maps a displayed folder name to its absolute path. The keys are the same strings held in
	 * libraryList's model, which is how delete finds the entry to drop and how save builds each
	 * stored key.
	 */
	Hashtable libraryTable = new Hashtable();

	JPanel panel = new JPanel(new GridBagLayout());

	/**
	 * Sets up the components
	 */
	public LibraryPanelPreference() {
		super(LIBRARY_GROUP);

		// Labels the box with the folder's own name, or with a localized name when MiscIO supplies
		// one; a folder that does not exist gets no box at all.
		File folder = new File(MiscIO.mydocuments);
		if (folder != null && folder.exists()) {
			String name = folder.getName();
			String localName = MiscIO.getLocalizedName(name);
			if (localName != null)
				name = localName;
			showMyDocuments = new JCheckBox(name);
		}
		folder = new File(MiscIO.mypictures);
		if (folder != null && folder.exists()) {
			String name = folder.getName();
			String localName = MiscIO.getLocalizedName(name);
			if (localName != null)
				name = localName;
			showMyPictures = new JCheckBox(name);
		}

		showAnimations = new JCheckBox(Messages.getString("prefsAnimLabel"));
		showButtons = new JCheckBox(Messages.getString("prefsButtonLabel"));
		showClipArt = new JCheckBox(Messages.getString("prefsClipArtLabel"));
		showPhotos = new JCheckBox(Messages.getString("prefsPhotosLabel"));
		if (IPhotoUtilities.isIPhotoAvailable())
			showiPhoto = new JCheckBox(Messages.getString("prefsIPhotoLabel"));

		libraryList.setValueIsAdjusting(true);
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		addLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result means the dialog was cancelled, so the handler ends with
				// UserCancelledException before the table or the list changes. Because the table
				// is keyed by folder name, adding a folder whose name is already a key replaces
				// the stored path for that name.
				File file = MiscIO.openFolderDialog(null, (Frame) getHost(), null);
				if (file == null)
					throw new UserCancelledException();
				libraryTable.put(file.getName(), file.getAbsolutePath());
				DefaultListModel model = (DefaultListModel) libraryList.getModel();
				model.addElement(file.getName());
			}
		});
		deleteLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected name serves both as the table key and as the list element, so both
				// views lose the same entry.
				Object obj = libraryList.getSelectedValue();
				String key = (String) obj;
				libraryTable.remove(key);

				DefaultListModel model = (DefaultListModel) libraryList.getModel();
				model.removeElement(obj);
			}
		});
		libraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Keeps delete enabled only while a row is selected, so the delete handler acts
				// only on a chosen list entry.
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
			}
		});

		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Row 0 holds the heading across two columns. Row 1 packs the optional source boxes left
		// to right, so a missing My Documents box moves My Pictures into column 0. Rows 2 and 3
		// hold the four fixed boxes in two columns.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 3, 3, 3);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 2;
		panel.add(showLibraryLabel, constraints);

		constraints.gridwidth = 1;
		constraints.gridy++;
		constraints.insets = new Insets(3, 6, 3, 6);

		if (showMyDocuments != null) {
			panel.add(showMyDocuments, constraints);
			constraints.gridx++;
		}
		if (showMyPictures != null) {
			panel.add(showMyPictures, constraints);
			constraints.gridx++;
		}
		if (showiPhoto != null) {
			panel.add(showiPhoto, constraints);
		}
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(showAnimations, constraints);
		constraints.gridx++;
		panel.add(showClipArt, constraints);
		constraints.gridy++;

		constraints.gridx = 0;
		panel.add(showButtons, constraints);
		constraints.gridx++;
		panel.add(showPhotos, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		// From here on gridwidth stays 3, so the heading, the list and the button row each span
		// the full width.
		constraints.gridwidth = 3;
		constraints.insets = new Insets(3, 3, 3, 3);
		panel.add(addLibraryLabel, constraints);
		constraints.insets = new Insets(3, 6, 3, 6);

		constraints.gridy++;
		// Only the list gets weight and fill BOTH, so any extra space in the panel goes to it.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		panel.add(scrollingList, constraints);

		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(3, 3, 3, 3);
		constraints.gridy++;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0;
		constraints.weighty = 0;

		// A GridLayout with one row places the delete and add buttons side by side at equal
		// widths.
		JPanel cpanel = new JPanel(new GridLayout(1, 0));
		cpanel.add(deleteLibraryButton);
		cpanel.add(addLibraryButton);
		panel.add(cpanel, constraints);
	}

	/**
	 * Each stored flag defaults to true when absent. Boxes that were never created are skipped,
	 * which leaves their stored values untouched.
	 */
	public void load() throws Exception {
		if (showMyDocuments != null)
			showMyDocuments.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MYDOCUMENTS, true));
		if (showMyPictures != null)
			showMyPictures.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MYPICTURES, true));
		showAnimations.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ANIMATIONS, true));
		showButtons.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_BUTTONS, true));
		showClipArt.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_CLIPART, true));
		showPhotos.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_PHOTOS, true));

		if (showiPhoto != null) {
			showiPhoto.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true));
		}
		// Starts with delete disabled, since the rebuilt list has no selection.
		deleteLibraryButton.setEnabled(false);
		DefaultListModel model = (DefaultListModel) libraryList.getModel();
		// The list and libraryTable are both emptied here and rebuilt from the stored folders.
		model.removeAllElements();
		libraryTable.clear();

		Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
		for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			String value = props.getProperty(key);
			// Stored keys are KEY_DIRECTORIES, then a dot, then the folder name. Cutting off the
			// prefix and the dot leaves the name; for example, KEY_DIRECTORIES + ".Holiday"
			// becomes "Holiday". This reverses the key that save builds.
			key = key.substring(LibraryPanel.KEY_DIRECTORIES.length() + 1);

			libraryTable.put(key, value);
			model.addElement(key);
		}
	}

	public boolean save() throws Exception {
		if (showMyDocuments != null)
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MYDOCUMENTS, showMyDocuments.isSelected());
		if (showMyPictures != null)
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MYPICTURES, showMyPictures.isSelected());

		PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_ANIMATIONS, showAnimations.isSelected());
		PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_BUTTONS, showButtons.isSelected());
		PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_CLIPART, showClipArt.isSelected());
		PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_PHOTOS, showPhotos.isSelected());

		if (showiPhoto != null)
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_IPHOTO, showiPhoto.isSelected());

		// The whole family is deleted first so that folders removed in the panel do not survive.
		// Every table entry is then written back under KEY_DIRECTORIES + "." + name.
		PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
		for (Enumeration keys = libraryTable.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			String value = (String) libraryTable.get(key);

			PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + "." + key, value);
		}
		return true;
	}

	public boolean isDirty() {
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}
}
