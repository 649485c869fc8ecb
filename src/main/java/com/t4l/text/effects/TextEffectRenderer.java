package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;

/**
 * Paints named, animated effects on the text of a text box.
 */
public interface TextEffectRenderer {
	/** @return the names of the effects this renderer paints. */
	public String[] getNames();

	/** @return the options of an effect, or an empty array if it has none. */
	public String[] getOptions(String name);

	/**
	 * Paints the text of the box, within its bounds, as the effect shows it at the
	 * given progress.
	 * 
	 * @param progress from 0 (start) to 1 (end).
	 */
	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name,
			String options, float progress);
}
