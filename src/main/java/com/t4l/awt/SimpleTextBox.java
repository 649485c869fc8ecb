package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

/**
 * A block of text in one font and color that wraps at the width of its bounds
 * and is placed inside them by its alignment. Lines break at "\n" and, when
 * drawn or measured with a width, between words.
 */
public class SimpleTextBox {

	/**
	 * Where the text is drawn; its width is the wrapping width. Null draws the
	 * text unwrapped at (0,0).
	 */
	public Rectangle2D bounds;

	protected String text;

	protected Font font;

	protected Color color;

	protected boolean antialias;

	protected float horizontalAlignment = 0;

	protected float verticalAlignment = 0;

	/**
	 * @param fontName
	 *          a font family; "Default" for the dialog font.
	 * @param antialias
	 *          true to draw with antialiased text.
	 */
	public SimpleTextBox(String fontName, float size, String text, Color color, boolean antialias) {
		// The Font constructor takes only an int size, so the font is made at size 1 and derived
		// to the float size, which keeps sizes such as 10.5.
		this(new Font(getFamily(fontName), Font.PLAIN, 1).deriveFont(size), text, color, antialias);
	}

	public SimpleTextBox(Font font, String text, Color color, boolean antialias) {
		this.font = font;
		// Null text becomes "", so layout() can always search it for "\n".
		this.text = text == null ? "" : text;
		this.color = color;
		this.antialias = antialias;
	}

	static String getFamily(String name) {
		if (name == null || name.equals("Default"))
			return "Dialog";
		return name;
	}

	public void setText(String s) {
		text = s == null ? "" : s;
	}

	public void setColor(Color c) {
		color = c;
	}

	/** 0 for left, 1 for centered, 2 for right aligned text. */
	public void setAlignment(int alignment) {
		// 0 gives 0, 1 gives 0.5 and 2 gives 1, the same scale setHorizontalAlignment uses.
		horizontalAlignment = alignment / 2f;
	}

	/** 0 puts lines at the left of the bounds, 0.5 centers them, 1 puts them at the right. */
	public void setHorizontalAlignment(float f) {
		horizontalAlignment = f;
	}

	/** 0 puts the text at the top of the bounds, 0.5 centers it, 1 puts it at the bottom. */
	public void setVerticalAlignment(float f) {
		verticalAlignment = f;
	}

	/**
	 * The attributed text of one paragraph.
	 * 
	 * @param start
	 *          the index of the paragraph's first character in the whole text.
	 */
	protected AttributedString getParagraph(String paragraph, int start) {
		AttributedString s = new AttributedString(paragraph);
		s.addAttribute(TextAttribute.FONT, font);
		if (color != null)
			s.addAttribute(TextAttribute.FOREGROUND, color);
		return s;
	}

	/** The font of an empty line. */
	protected Font getLineFont(int index) {
		return font;
	}

	protected FontRenderContext getFontRenderContext(Graphics2D g) {
		// With no graphics, the context has an identity transform, this box's antialiasing and
		// fractional metrics on.
		if (g == null)
			return new FontRenderContext(null, antialias, true);
		Object old = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		// The hint is switched on only while the context is read, and any earlier value is put
		// back.
		if (antialias)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontRenderContext frc = g.getFontRenderContext();
		if (old != null)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, old);
		return frc;
	}

	/** One laid out line; layout is null for an empty line. */
	static class Line {
		TextLayout layout;

		float ascent, descent, leading, advance;
	}

	/** Lays out the text, wrapping at the width (0 or less for no wrapping). */
	protected Line[] layout(Graphics2D g, float width) {
		FontRenderContext frc = getFontRenderContext(g);
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			// Every "\n" starts a paragraph: "a\n\nb" gives three, the middle one empty, and a
			// trailing "\n" gives a last empty line.
			int end = text.indexOf('\n', start);
			String p = end < 0 ? text.substring(start) : text.substring(start, end);
			// An empty paragraph cannot be attributed or laid out. Its height comes from a space
			// in the line font, and it has no layout and 0 advance.
			if (p.length() == 0) {
				java.awt.font.LineMetrics m = getLineFont(start).getLineMetrics(" ", frc);
				Line line = new Line();
				line.ascent = m.getAscent();
				line.descent = m.getDescent();
				line.leading = m.getLeading();
				lines.add(line);
			} else {
				AttributedCharacterIterator it = getParagraph(p, start).getIterator();
				LineBreakMeasurer lbm = new LineBreakMeasurer(it, frc);
				// A width of 0 or less wraps at Float.MAX_VALUE, so each paragraph stays one line.
				float wrap = width > 0 ? width : Float.MAX_VALUE;
				while (lbm.getPosition() < it.getEndIndex()) {
					TextLayout tl = lbm.nextLayout(wrap);
					if (tl == null)
						break;
					Line line = new Line();
					line.layout = tl;
					line.ascent = tl.getAscent();
					line.descent = tl.getDescent();
					line.leading = tl.getLeading();
					line.advance = tl.getAdvance();
					lines.add(line);
				}
			}
			if (end < 0)
				break;
			start = end + 1;
		}
		return (Line[]) lines.toArray(new Line[lines.size()]);
	}

	/**
	 * Leading is added only between lines. Two lines of ascent 10, descent 3 and leading 2 give
	 * 10+3+2+10+3 = 28.
	 */
	private static float height(Line[] lines) {
		float h = 0;
		for (int a = 0; a < lines.length; a++) {
			h += lines[a].ascent + lines[a].descent;
			if (a < lines.length - 1)
				h += lines[a].leading;
		}
		return h;
	}

	/** The width of the longest line, without wrapping. */
	public float getWidth(Graphics2D g) {
		Line[] lines = layout(g, 0);
		float w = 0;
		for (int a = 0; a < lines.length; a++)
			w = Math.max(w, lines[a].advance);
		return w;
	}

	/** The height of the text without wrapping. */
	public float getHeight(Graphics2D g) {
		return height(layout(g, 0));
	}

	/** The height of the text wrapped at the given width. */
	public float getHeight(Graphics2D g, float width) {
		return height(layout(g, width));
	}

	/**
	 * Draws the text in its bounds.
	 * 
	 * @param shadow
	 *          true to draw a soft dark shadow under the text first.
	 * @param outline
	 *          true to draw the bounds too.
	 */
	public void draw(Graphics2D g, boolean shadow, boolean outline) {
		Rectangle2D r = bounds;
		// Null bounds mean no wrapping; the text then fills a box at (0,0) as wide as its longest
		// line.
		Line[] lines = layout(g, r == null ? 0 : (float) r.getWidth());
		if (r == null) {
			float w = 0;
			for (int a = 0; a < lines.length; a++)
				w = Math.max(w, lines[a].advance);
			r = new Rectangle2D.Float(0, 0, w, height(lines));
		}
		Object oldAA = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		if (antialias)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		java.awt.Paint oldPaint = g.getPaint();
		// The alignment shares out the spare height. A 100-high box with 28 of text at 0.5 starts
		// the text 36 below its top.
		float y = (float) (r.getY() + (r.getHeight() - height(lines)) * verticalAlignment);
		for (int a = 0; a < lines.length; a++) {
			// y is moved down to the baseline before drawing, and past descent and leading
			// afterwards.
			y += lines[a].ascent;
			if (lines[a].layout != null) {
				float x = (float) (r.getX() + (r.getWidth() - lines[a].advance) * horizontalAlignment);
				if (shadow) {
					// The shadow is the glyph outline, moved one pixel right and down, in black at
					// alpha 80.
					g.setColor(new Color(0, 0, 0, 80));
					g.fill(lines[a].layout.getOutline(java.awt.geom.AffineTransform.getTranslateInstance(x + 1, y + 1)));
				}
				// A null color draws in whatever paint g had on entry.
				if (color != null)
					g.setColor(color);
				else
					g.setPaint(oldPaint);
				lines[a].layout.draw(g, x, y);
			}
			y += lines[a].descent + lines[a].leading;
		}
		if (outline) {
			g.setColor(color == null ? Color.black : color);
			g.draw(r);
		}
		// The paint is restored, because both shadow and text change it.
		g.setPaint(oldPaint);
		if (oldAA != null)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAA);
	}
}
