/*
 * Wraps a JSpinner whose SpinnerNumberModel holds the value, so getInt and setInt read and write
 * that model directly, and both keep the value inside min..max; enabling and tooltips are passed
 * down to the spinner.
 */
package com.t4l.swing;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner for a whole number within a range, moved in steps by its arrows.
 */
public class IntegerPanel extends JPanel {
	private final SpinnerNumberModel model;
	private final JSpinner spinner;

	public IntegerPanel(int min, int max, int value, int step) {
		super(new BorderLayout());
		// The model's constructor rejects a start value outside the range, so it is clamped first:
		// min 0, max 10, value 15 starts at 10.
		model = new SpinnerNumberModel(clamp(value, min, max), min, max, step);
		spinner = new JSpinner(model);
		add(spinner, BorderLayout.CENTER);
		setOpaque(false);
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	public int getInt() {
		return model.getNumber().intValue();
	}

	/** Sets the value, kept inside the range. */
	public void setInt(int i) {
		int min = ((Number) model.getMinimum()).intValue();
		int max = ((Number) model.getMaximum()).intValue();
		model.setValue(new Integer(clamp(i, min, max)));
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		spinner.setEnabled(b);
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		spinner.setToolTipText(s);
		JComponent editor = spinner.getEditor();
		if (editor instanceof JSpinner.DefaultEditor)
			((JSpinner.DefaultEditor) editor).getTextField().setToolTipText(s);
	}
}
