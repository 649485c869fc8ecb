package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls that change the settings of an image filter. Listeners hear of
 * every change, so a preview can be redone.
 */
public abstract class ImageFilterEditor {

	protected ImageFilter filter;

	Vector listeners = new Vector();

	/** While above 0, control changes come from updatePanel and are not passed on. */
	protected int adjusting = 0;

	protected JPanel panel;

	public ImageFilterEditor(ImageFilter filter) {
		this.filter = filter;
	}

	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
		if (panel != null)
			updatePanel();
	}

	public ImageFilter getImageFilter() {
		return filter;
	}

	/** The panel of controls, made the first time it is asked for. */
	public JPanel getPanel() {
		if (panel == null) {
			panel = createPanel();
			updatePanel();
		}
		return panel;
	}

	/** Makes the panel of controls. */
	protected abstract JPanel createPanel();

	/** Shows the filter's settings in the controls. */
	public void updatePanel() {
		adjusting++;
		try {
			readFilter();
		} finally {
			adjusting--;
		}
	}

	/** Copies the filter's settings into the controls. */
	protected abstract void readFilter();

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners that the filter changed (not while updatePanel runs). */
	protected void fireChange() {
		if (adjusting > 0)
			return;
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++)
			((ChangeListener) l[a]).stateChanged(e);
	}

	/** Adds a labelled slider on the next row of a GridBagLayout panel. */
	protected static JSlider addSlider(JPanel p, GridBagConstraints c, String label, int min, int max) {
		JSlider s = new JSlider(min, max);
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(3, 3, 3, 3);
		p.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(s, c);
		c.gridy++;
		return s;
	}
}
