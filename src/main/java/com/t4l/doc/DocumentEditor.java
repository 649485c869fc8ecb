package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Nameable;

import javax.swing.JFrame;

/**
 * An editor for one open document, giving access to its selection, actions, preferences and
 * drawing surface.
 */
public interface DocumentEditor extends Nameable, Saveable {
	/**
	 * A method to get a SelectionModel that tracks what is selected for this
	 * document.
	 *
	 *@return The selectionModel value
	 */
	SelectionModel getSelectionModel();

	/**
	 * Return the action manager for this document.
	 *
	 *@return The actionManager value
	 */
	ActionManager getActionManager();

	/**
	 * Return the preference manager for this document.
	 *
	 *@return The preferenceManager value
	 */
	PreferenceManager getPreferenceManager();

	/**
	 * A convenience method to get the repaintable drawing object in this
	 * document.
	 *
	 *@return The repaintable value
	 */
	Repaintable getRepaintable();

	DocumentManager getDocumentManager();

	JFrame getRootFrame();

	/**
	 * Generic lookup keyed by k, with detail qualifying the request; the meaning of both is up to
	 * the implementation.
	 */
	Object get(Object k, Object detail);

	/**
	 * Perform a specific function on the document editor object.
	 */
	boolean set(Object k, Object detail);
}
