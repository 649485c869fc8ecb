package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Base editor for documents stored in a file; unsaved state is tracked through the action manager.
 */
public abstract class FileDocumentEditor extends SimpleDocumentEditor implements FileSaveable, VisualDocumentEditor {
	/**
	 *  The file currently tied to this editor.
	 */
	protected File file;
	VisualCanvasPanel vcp;

	/**
	 *  Creates empty file preferences that fall back on the roaming preferences.
	 */
	public static PreferenceManager makeEmptyPreferences() {
		// The new properties start empty, so every lookup falls through to the roaming preferences
		// until a file-level value is set.
		PreferenceManager filePrefs = new PreferenceManager("File Preferences", new Properties());
		filePrefs.addBackup(PreferenceManager.roaming);
		return filePrefs;
	}

	public FileDocumentEditor(DocumentManager parentManager, SelectionModel theSelectionModel, ActionManager theActionManager, Repaintable theRepainter, File file, VisualCanvasPanel vcp) {
		// Gives each editor its own empty file preferences instead of sharing one manager.
		this(parentManager, theSelectionModel, theActionManager, makeEmptyPreferences(), theRepainter, file, vcp);
	}

	/**
	 *  Constructor for the FileDocumentEditor object
	 */
	public FileDocumentEditor(DocumentManager parentManager, SelectionModel theSelectionModel, ActionManager theActionManager, PreferenceManager thePreferenceManager, Repaintable theRepainter, File file, VisualCanvasPanel vcp) {
		super(parentManager, theSelectionModel, theActionManager, thePreferenceManager, theRepainter);
		this.file = file;
		setVisualCanvasPanel(vcp);
	}
	//~ Methods ............................................................................................................................................

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/**
	 *  Returns whether this document editor contains changes, which have not yet been saved.  Any changes made to the data should be reflected in this
	 *  method.
	 *
	 *@return    whether the document editor contains data, which hasn't been saved yet.
	 */
	public boolean isDirty() {
		// Dirtiness comes only from the action manager; a change that does not go through it will
		// not mark the document dirty.
		boolean dirty = actionManager.isDirty();
		return dirty;
	}

	//~ Save Methods .......................................................................................................................................

	/**
	 *  Saves the document through <code>saveFile()</code>.
	 *
	 *@return                     <code>true</code> if the file was saved without problem.
	 */
	public boolean save() {
		try {
			// Both a false return and an IOException count as a failed save and leave the action
			// manager untouched, so the document stays dirty.
			if (!saveFile()) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// Only after a successful write is the current action state marked as saved.
		actionManager.savePerformed();
		ActionManager.cleanMemory();
		return true;
	}

	public abstract boolean saveFile() throws IOException;

	/**
	 *  Returns the file that this drawing is currently saved as.
	 *
	 *@return    The Saved File value
	 */
	public File getSavedFile() {
		return file;
	}

	public void setSavedFile(File file) {
		this.file = file;
	}

	/**
	 *  Reverts the File to the last saved version.
	 */
	public abstract void revertFile() throws IOException;

	public boolean setName(String name) {
		// Returns false only when both old and new names are null; setting a name where one side
		// is null returns true.
		if (name == null && theName == null) {
			return false;
		}
		String oldName = theName;
		theName = name;
		if (name == null || oldName == null) {
			return true;
		}
		// With two non-null names this returns true only when the name did not actually change.
		return oldName.equals(name);
	}

	/**
	 * Shared by all editors: every unsaved, unnamed document takes the next number.
	 */
	static int untitledCtr = 1;

	public String getName() {
		// An editor without a file gets a generated name once; later calls reuse it. The first is
		// "Untitled", the next "Untitled 2", then "Untitled 3".
		if (file == null) {
			if (theName == null) {
				if (untitledCtr == 1) {
					setName("Untitled");
				} else {
					setName("Untitled " + untitledCtr);
				}
				untitledCtr++;
			}
			return theName;
		}
		// Once a file is set the file name wins, so "Plan.txt" shows as "Plan", whatever name was
		// set before.
		String fileName = MiscIO.getFileNameWithoutSuffix(file.getName());
		return fileName;
	}

	private String theName;

	boolean template = false;

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean b) {
		template = b;
	}
}
