package com.t4l.awt;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Makes SimpleTextBoxes that share one font and color, such as the labels of a
 * ruler.
 */
public class SimpleTextBoxFactory {
	String fontName;

	float size;

	Color color;

	boolean antialias;

	boolean caching;

	Hashtable boxes = new Hashtable();

	/**
	 * @param caching
	 *          true to keep the box made for each text and return it again.
	 */
	public SimpleTextBoxFactory(String fontName, float size, Color color, boolean antialias, boolean caching) {
		this.fontName = fontName;
		this.size = size;
		this.color = color;
		this.antialias = antialias;
		this.caching = caching;
	}

	/** A text box showing this text, with no bounds set. */
	public SimpleTextBox get(String text) {
		if (text == null)
			text = "";
		// Boxes are kept by text, so every caller asking for the same text shares one box.
		SimpleTextBox box = caching ? (SimpleTextBox) boxes.get(text) : null;
		if (box == null) {
			box = new SimpleTextBox(fontName, size, text, color, antialias);
			if (caching) {
				// Past 500 boxes the whole cache is dropped rather than one entry, which keeps its
				// size bounded.
				if (boxes.size() > 500)
					boxes.clear();
				boxes.put(text, box);
			}
		}
		// The bounds are cleared, because a cached box still carries whatever bounds its last user
		// set.
		box.bounds = null;
		return box;
	}
}
