package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider that jumps straight to the place clicked on its track, instead of moving one block
 * towards it; the thumb can then be dragged on from there.
 */
public class BetterSlider extends JSlider {
	public BetterSlider(int min, int max) {
		super(min, max);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Only the left button jumps. The UI's own handling still runs, so the thumb can
				// be dragged on.
				if (!isEnabled() || e.getButton() != MouseEvent.BUTTON1)
					return;
				int v = valueAt(e.getX(), e.getY());
				if (v != Integer.MIN_VALUE)
					setValue(v);
			}
		});
	}

	/**
	 * The slider value at a point of the track, or Integer.MIN_VALUE when the UI cannot tell.
	 */
	int valueAt(int x, int y) {
		SliderUI ui = getUI();
		// Only BasicSliderUI and its subclasses can map a point to a value here; other UIs keep
		// their usual behaviour.
		if (ui instanceof BasicSliderUI) {
			BasicSliderUI b = (BasicSliderUI) ui;
			return getOrientation() == HORIZONTAL ? b.valueForXPosition(x) : b.valueForYPosition(y);
		}
		return Integer.MIN_VALUE;
	}
}
