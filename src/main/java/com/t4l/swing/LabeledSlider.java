package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider over a range of float values (in steps of a tenth) with a label showing the value
 * between a prefix and a suffix, e.g. "24 pt".
 */
public class LabeledSlider extends JPanel {
	/**
	 * Values are held on the slider as whole tenths: 2.5 is stored as 25.
	 */
	private static final int STEPS_PER_UNIT = 10;
	private final float min, max;
	private final BetterSlider slider;
	private final JLabel label = new JLabel();
	private String prefix = "", suffix = "";
	private final Vector listeners = new Vector();
	/**
	 * Above zero while setFloatValueSafely moves the slider, so its change event is not passed on.
	 */
	private int quiet = 0;

	public LabeledSlider(int min, int max, boolean vertical) {
		this((float) min, (float) max, vertical);
	}

	/**
	 * @param vertical true for a vertical slider with the label below it, false for a horizontal
	 * one with the label at its right
	 */
	public LabeledSlider(float min, float max, boolean vertical) {
		super(new BorderLayout(4, 0));
		// An empty range (min equal to max) is allowed; only a reversed one is refused.
		if (max < min)
			throw new IllegalArgumentException("max (" + max + ") < min (" + min + ")");
		this.min = min;
		this.max = max;
		// The bounds round to the nearest tenth: a min of 0.25 becomes 3, that is 0.3.
		slider = new BetterSlider(Math.round(min * STEPS_PER_UNIT), Math.round(max * STEPS_PER_UNIT));
		slider.setOrientation(vertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
		setOpaque(false);
		slider.setOpaque(false);
		add(slider, BorderLayout.CENTER);
		add(label, vertical ? BorderLayout.SOUTH : BorderLayout.EAST);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The label follows every change, quiet or not.
				updateLabel();
				if (quiet == 0)
					fireChangeListeners();
			}
		});
		updateLabel();
	}

	public JSlider getSlider() {
		return slider;
	}

	public float getFloatValue() {
		return slider.getValue() / (float) STEPS_PER_UNIT;
	}

	/** Sets the value (kept inside the range); listeners hear of a change. */
	public void setFloatValue(float f) {
		slider.setValue(toSlider(f));
	}

	/**
	 * Shows a value (kept inside the range) without notifying the listeners, for updating the
	 * slider from the model it controls.
	 */
	public void setFloatValueSafely(float f) {
		quiet++;
		try {
			slider.setValue(toSlider(f));
		} finally {
			quiet--;
		}
	}

	private int toSlider(float f) {
		if (f < min)
			f = min;
		if (f > max)
			f = max;
		// Rounded to the nearest tenth: 12.34 gives 123.
		return Math.round(f * STEPS_PER_UNIT);
	}

	public void setPrefix(String s) {
		prefix = s == null ? "" : s;
		updateLabel();
	}

	public void setSuffix(String s) {
		suffix = s == null ? "" : s;
		updateLabel();
	}

	static String format(float f) {
		// Whole values show without a decimal point: 24 shows as "24", 24.5 as "24.5".
		if (f == Math.round(f))
			return Integer.toString(Math.round(f));
		return Float.toString(Math.round(f * STEPS_PER_UNIT) / (float) STEPS_PER_UNIT);
	}

	private void updateLabel() {
		label.setText(prefix + format(getFloatValue()) + suffix);
		// keep room for the widest value so the slider does not jump
		String widest = prefix + format(max) + suffix;
		// The old preferred size is cleared first so the label's natural size for the new text is
		// measured.
		label.setPreferredSize(null);
		Dimension d = new JLabel(widest).getPreferredSize();
		// The wider of the two is kept, since a value other than max can be wider, e.g. "-100"
		// against a max of "10".
		label.setPreferredSize(new Dimension(Math.max(d.width, label.getPreferredSize().width), d.height));
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		slider.setToolTipText(s);
		label.setToolTipText(s);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		label.setEnabled(b);
	}

	public void setRequestFocusEnabled(boolean b) {
		super.setRequestFocusEnabled(b);
		slider.setRequestFocusEnabled(b);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	protected void fireChangeListeners() {
		Object[] l = listeners.toArray();
		// The listeners are copied first so one may add another while being told.
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(new ChangeEvent(this));
	}
}
