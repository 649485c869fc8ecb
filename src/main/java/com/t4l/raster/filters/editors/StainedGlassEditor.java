package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.StainedGlass;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sliders for the number of pieces and the width of the leading of a
 * StainedGlass filter, and a button to choose the leading's color.
 */
public class StainedGlassEditor extends ImageFilterEditor {
	JSlider amount, thickness;

	JButton color;

	public StainedGlassEditor(StainedGlass filter) {
		super(filter);
	}

	StainedGlass getFilter() {
		return (StainedGlass) filter;
	}

	protected JPanel createPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		amount = addSlider(p, c, "Pieces:", 0, 100);
		thickness = addSlider(p, c, "Leading:", 0, 100);
		ChangeListener l = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				getFilter().setAmount(amount.getValue() / 100f);
				getFilter().setThickness(thickness.getValue() / 100f);
				fireChange();
			}
		};
		amount.addChangeListener(l);
		thickness.addChangeListener(l);
		color = new JButton("Leading Color...");
		color.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color chosen = JColorChooser.showDialog(color, "Leading Color", getFilter().getLeadingcolor());
				if (chosen != null) {
					getFilter().setLeadingcolor(chosen);
					readFilter();
					fireChange();
				}
			}
		});
		c.gridx = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		p.add(color, c);
		return p;
	}

	protected void readFilter() {
		amount.setValue(Math.round(getFilter().getAmount() * 100));
		thickness.setValue(Math.round(getFilter().getThickness() * 100));
		Color lc = getFilter().getLeadingcolor();
		color.setForeground(lc);
	}
}
