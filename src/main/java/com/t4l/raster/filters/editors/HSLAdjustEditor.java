package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSLAdjust;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sliders for the hue shift (0 to 2), saturation (-1 to 1) and lightness (-1
 * to 1) of an HSLAdjust filter.
 */
public class HSLAdjustEditor extends ImageFilterEditor {
	JSlider hue, sat, lig;

	public HSLAdjustEditor(HSLAdjust filter) {
		super(filter);
	}

	HSLAdjust getFilter() {
		return (HSLAdjust) filter;
	}

	protected JPanel createPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		hue = addSlider(p, c, "Hue:", 0, 200);
		sat = addSlider(p, c, "Saturation:", -100, 100);
		lig = addSlider(p, c, "Lightness:", -100, 100);
		ChangeListener l = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				getFilter().setHue(hue.getValue() / 100f);
				getFilter().setSat(sat.getValue() / 100f);
				getFilter().setLig(lig.getValue() / 100f);
				fireChange();
			}
		};
		hue.addChangeListener(l);
		sat.addChangeListener(l);
		lig.addChangeListener(l);
		return p;
	}

	protected void readFilter() {
		hue.setValue(Math.round(getFilter().getHue() * 100));
		sat.setValue(Math.round(getFilter().getSat() * 100));
		lig.setValue(Math.round(getFilter().getLig() * 100));
	}
}
