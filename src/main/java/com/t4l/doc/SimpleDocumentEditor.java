package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * A DocumentEditor that holds the parts it is given, and keeps the values set through
 * <code>set()</code> for <code>get()</code>. The action manager is tied to this editor.
 */
public abstract class SimpleDocumentEditor implements DocumentEditor {
	protected DocumentManager documentManager;
	protected SelectionModel selectionModel;
	protected ActionManager actionManager;
	protected PreferenceManager preferenceManager;
	protected Repaintable repaintable;
	private final Hashtable values = new Hashtable();

	/**
	 * @param thePreferenceManager null for the roaming preferences.
	 */
	public SimpleDocumentEditor(DocumentManager parentManager, SelectionModel theSelectionModel,
			ActionManager theActionManager, PreferenceManager thePreferenceManager, Repaintable theRepainter) {
		this.documentManager = parentManager;
		this.selectionModel = theSelectionModel;
		this.actionManager = theActionManager;
		this.preferenceManager = thePreferenceManager;
		this.repaintable = theRepainter;
		// The action manager is tied to this editor as soon as the editor exists; a null manager
		// is allowed.
		if (actionManager != null)
			actionManager.setDocumentEditor(this);
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public PreferenceManager getPreferenceManager() {
		// A null preference manager, as the constructor allows, falls back to the shared roaming
		// preferences.
		if (preferenceManager == null)
			return PreferenceManager.roaming;
		return preferenceManager;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	/** The drawing object repainted after edits (the frame sets it once its canvas panel exists). */
	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}

	public DocumentManager getDocumentManager() {
		return documentManager;
	}

	/** The document manager's frame. */
	public JFrame getRootFrame() {
		if (documentManager == null)
			return null;
		return documentManager.getRootFrame();
	}

	/** The value last set under the key, or the detail given as default. */
	public Object get(Object k, Object detail) {
		Object v = values.get(k);
		// Stored values are never null, so null here means the key is unset and the detail is
		// returned.
		if (v == null)
			return detail;
		return v;
	}

	/** Keeps the value under the key (null removes it); returns whether the value changed. */
	public boolean set(Object k, Object detail) {
		// Hashtable takes no null values, so a null detail removes the key; old is the value
		// replaced or removed.
		Object old = detail == null ? values.remove(k) : values.put(k, detail);
		// With no old value, it changed only if a value was stored: set(k, null) on an unset key
		// returns false.
		if (old == null)
			return detail != null;
		return !old.equals(detail);
	}
}
