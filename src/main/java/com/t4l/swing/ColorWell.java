package com.t4l.swing;

import java.awt.Color;

/**
 * A paint well for plain colours: it opens the simple colour chooser, and setColor fires an
 * ActionEvent when the colour changes.
 */
public class ColorWell extends PaintWell {
	public ColorWell(Color color) {
		super(color, false);
	}

	public Color getColor() {
		return (Color) getPaint();
	}

	public void setColor(Color c) {
		setPaint(c);
	}

	protected void choose() {
		SimpleColorChooserPanel chooser = new SimpleColorChooserPanel();
		Color c = getColor();
		// With no colour set yet, the chooser starts from white.
		chooser.setSavedColor(c == null ? Color.white : c);
		// Cancelling leaves the colour as it was; only OK changes it and so fires the event.
		if (chooser.showDialog(this, chooser.getDialogTitle()) == SaveablePanel.OK_OPTION)
			setColor(chooser.getColor());
	}
}
