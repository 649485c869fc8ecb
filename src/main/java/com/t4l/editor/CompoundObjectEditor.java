/*
 * Combines several editors into one by passing each call on to all of them in array order. The
 * constructor lays their panels out once in a single column and keeps them in an array parallel to
 * editors, so that updatePanel can hide or show each one. shouldShow and acceptsObject are true as
 * soon as any editor says so.
 */
package com.t4l.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Several editors shown as one: their panels one above the other (each only while it should
 * show), their object and contextual menu items in order.
 */
public class CompoundObjectEditor extends Editor {
	Editor[] editors;
	JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * Entry a is the panel editors[a] gave at construction, or null, so indexes match editors.
	 */
	JPanel[] panels;

	public CompoundObjectEditor(Editor first, Editor second) {
		this(new Editor[] { first, second });
	}

	public CompoundObjectEditor(Editor[] editors) {
		super();
		this.editors = editors;
		panels = new JPanel[editors.length];
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		for (int a = 0; a < editors.length; a++) {
			panels[a] = editors[a].getPanel();
			// A null panel adds no row, so gridy counts only the panels that were added.
			if (panels[a] != null) {
				panel.add(panels[a], c);
				c.gridy++;
			}
		}
	}

	public Editor[] getEditors() {
		return editors;
	}

	public boolean shouldShow() {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a].shouldShow())
				return true;
		}
		return false;
	}

	public boolean acceptsObject(Object obj) {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a].acceptsObject(obj))
				return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		for (int a = 0; a < editors.length; a++) {
			// An editor that should not show is not updated, and its panel is hidden rather than
			// removed.
			boolean show = editors[a].shouldShow();
			if (show)
				editors[a].updatePanel();
			if (panels[a] != null)
				panels[a].setVisible(show);
		}
		panel.revalidate();
	}

	public void updateObjectMenu(JMenu objectMenu) {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a].shouldShow())
				editors[a].updateObjectMenu(objectMenu);
		}
	}

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		for (int a = 0; a < editors.length; a++) {
			// The contextual menu goes by acceptsObject on the clicked object, not by shouldShow.
			if (editors[a].acceptsObject(clickedObject))
				editors[a].updateContextualMenu(menu, clickedObject);
		}
	}
}
