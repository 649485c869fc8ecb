package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A SimpleTextBox whose ranges of text can have their own font, style and
 * colors.
 */
public class StyledTextBox extends SimpleTextBox {

	/** A range of characters and the attributes given to it. */
	static class Run {
		int start, end;

		Map attributes;

		Run(int start, int end, Map attributes) {
			this.start = start;
			this.end = end;
			this.attributes = attributes;
		}
	}

	Vector runs = new Vector();

	/** An empty box in the dialog font, in black. */
	public StyledTextBox() {
		super("Default", 12f, "", Color.black, true);
	}

	/** Replaces the text and drops all the styled ranges. */
	public void setText(String s) {
		super.setText(s);
		if (runs != null)
			runs.clear();
	}

	/** Inserts text; styled ranges after the position move along with their text. */
	public void insert(int pos, String s) {
		// The position is clamped to 0..length, so an out-of-range position inserts at an end.
		pos = Math.max(0, Math.min(pos, text.length()));
		text = text.substring(0, pos) + s + text.substring(pos);
		int n = s.length();
		for (int a = 0; a < runs.size(); a++) {
			Run r = (Run) runs.get(a);
			// A run that starts at the insertion point moves with it, but one that ends there does
			// not grow. For run [2,5) and 3 characters: at 5 it stays [2,5), at 2 it becomes
			// [5,8), at 3 it becomes [2,8).
			if (r.start >= pos)
				r.start += n;
			if (r.end > pos)
				r.end += n;
		}
	}

	/**
	 * Styles the characters from start to end (exclusive). A null argument leaves
	 * that attribute as it was.
	 * 
	 * @param fontName
	 *          a font family; "Default" for the dialog font.
	 * @param size
	 *          the font size in points; 0 or less leaves it as it was.
	 * @param tracking
	 *          extra spacing between letters, as a fraction of the font size.
	 * @param width
	 *          the width of the letters, 1 for regular.
	 */
	public void setAttributes(int start, int end, Color background, Color foreground, String fontName, float size,
			Boolean bold, Boolean italic, Boolean underline, Boolean strikethrough, Boolean superscript,
			Boolean subscript, Float tracking, Float width) {
		Hashtable m = new Hashtable();
		if (background != null)
			m.put(TextAttribute.BACKGROUND, background);
		if (foreground != null)
			m.put(TextAttribute.FOREGROUND, foreground);
		if (fontName != null)
			m.put(TextAttribute.FAMILY, getFamily(fontName));
		// A size of 0 or less adds no SIZE, so the run keeps the base size.
		if (size > 0)
			m.put(TextAttribute.SIZE, new Float(size));
		if (bold != null)
			m.put(TextAttribute.WEIGHT, bold.booleanValue() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
		if (italic != null)
			m.put(TextAttribute.POSTURE, italic.booleanValue() ? TextAttribute.POSTURE_OBLIQUE
					: TextAttribute.POSTURE_REGULAR);
		// -1 means no underline to TextAttribute, so false removes an underline set by an earlier
		// run.
		if (underline != null)
			m.put(TextAttribute.UNDERLINE, new Integer(underline.booleanValue() ? TextAttribute.UNDERLINE_ON.intValue()
					: -1));
		if (strikethrough != null)
			m.put(TextAttribute.STRIKETHROUGH, strikethrough);
		// Superscript wins when both are true. When one is given and neither is true, 0 sets the
		// text back to the baseline.
		if (superscript != null && superscript.booleanValue())
			m.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
		else if (subscript != null && subscript.booleanValue())
			m.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
		else if (superscript != null || subscript != null)
			m.put(TextAttribute.SUPERSCRIPT, new Integer(0));
		if (tracking != null)
			m.put(TextAttribute.TRACKING, tracking);
		if (width != null)
			m.put(TextAttribute.WIDTH, width);
		// Runs are only added, never merged. Later runs are applied after earlier ones, so where
		// they overlap the later one wins.
		runs.add(new Run(start, end, m));
	}

	protected AttributedString getParagraph(String paragraph, int start) {
		// the base font is taken apart so that family, size and style can each be changed
		AttributedString s = new AttributedString(paragraph);
		s.addAttribute(TextAttribute.FAMILY, font.getFamily());
		s.addAttribute(TextAttribute.SIZE, new Float(font.getSize2D()));
		if (color != null)
			s.addAttribute(TextAttribute.FOREGROUND, color);
		int end = start + paragraph.length();
		for (int a = 0; a < runs.size(); a++) {
			Run r = (Run) runs.get(a);
			// The run is clipped to this paragraph and made relative to it. For a paragraph at 10
			// of length 5, run [8,12) styles characters 0 to 2.
			int s0 = Math.max(r.start, start);
			int e0 = Math.min(r.end, end);
			if (s0 < e0)
				s.addAttributes(r.attributes, s0 - start, e0 - start);
		}
		return s;
	}

	protected Font getLineFont(int index) {
		Font f = font;
		for (int a = 0; a < runs.size(); a++) {
			Run r = (Run) runs.get(a);
			// The end is inclusive, so an empty line just after a run uses that run's font. Runs
			// apply in order, as in getParagraph.
			if (r.start <= index && index <= r.end)
				f = f.deriveFont(r.attributes);
		}
		return f;
	}
}
