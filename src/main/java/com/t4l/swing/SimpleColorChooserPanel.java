package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A colour chooser panel that remembers a saved colour: load() goes back to it, save() makes the
 * current colour the saved one. Change listeners hear of every new colour.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	private static Strings strings = new Strings("com/t4l/swing/SimpleColorChooser");

	/**
	 * Starts on white, the same as savedColor, so a new panel is not dirty.
	 */
	private final JColorChooser chooser = new JColorChooser(Color.white);
	private Color savedColor = Color.white;
	private final Vector changeListeners = new Vector();

	public SimpleColorChooserPanel() {
		super();
		setLayout(new BorderLayout());
		// An empty panel in place of the chooser's preview area.
		chooser.setPreviewPanel(new JPanel());
		add(chooser, BorderLayout.CENTER);
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireChangeListeners();
			}
		});
	}

	public String getDialogTitle() {
		String s = strings.get("dialogTitle");
		// A missing title text gives an empty title.
		return s == null ? "" : s;
	}

	public Color getColor() {
		return chooser.getColor();
	}

	public void setColor(Color c) {
		// Null is ignored, and an equal colour leaves the chooser untouched.
		if (c == null || c.equals(getColor()))
			return;
		chooser.setColor(c);
	}

	/** Sets the colour and makes it the saved one. */
	public void setSavedColor(Color c) {
		// A null c becomes the saved colour without changing the chooser, so the panel then counts
		// as dirty.
		savedColor = c;
		setColor(c);
	}

	public void load() {
		setColor(savedColor);
	}

	public boolean save() {
		savedColor = getColor();
		// Never fails.
		return true;
	}

	public boolean isDirty() {
		return !getColor().equals(savedColor);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	protected void fireChangeListeners() {
		// A snapshot. An exception from one listener is printed and does not stop the others.
		Object[] l = changeListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			try {
				((ChangeListener) l[i]).stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
