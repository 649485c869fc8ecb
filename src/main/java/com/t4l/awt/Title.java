package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A line of text drawn over a picture, such as a watermark, with a soft
 * shadow.
 */
public class Title {
	String text;

	Font font;

	Color color;

	int horizontalAlignment, verticalAlignment;

	/**
	 * @param fontName
	 *          a font family; "Default" for the dialog font.
	 * @param horizontalAlignment
	 *          0 left, 1 center, 2 right.
	 * @param verticalAlignment
	 *          0 top, 1 center, 2 bottom.
	 */
	public Title(String fontName, int size, String text, Color color, int horizontalAlignment, int verticalAlignment) {
		if (fontName == null || fontName.equals("Default"))
			fontName = "Dialog";
		this.font = new Font(fontName, Font.BOLD, size);
		this.text = text == null ? "" : text;
		this.color = color;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	/** Draws the title in a width x height area at (0,0), with a 5% margin. */
	public void drawTitle(Graphics2D g, int width, int height) {
		Font oldFont = g.getFont();
		Object aa = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		// The margin is 5% of the smaller side: 400 x 300 gives 15.
		int margin = Math.min(width, height) / 20;
		int w = fm.stringWidth(text);
		// Integer alignment over 2 places the text at the left margin, centered or at the right
		// margin. Halving rounds toward zero.
		int x = margin + (width - 2 * margin - w) * horizontalAlignment / 2;
		int textHeight = fm.getAscent() + fm.getDescent();
		// drawString takes the baseline, so the ascent is added to the top of the text.
		int y = margin + (height - 2 * margin - textHeight) * verticalAlignment / 2 + fm.getAscent();
		// The shadow is black at half the color's alpha, one pixel down and right.
		g.setColor(new Color(0, 0, 0, color.getAlpha() / 2));
		g.drawString(text, x + 1, y + 1);
		g.setColor(color);
		g.drawString(text, x, y);
		g.setFont(oldFont);
		if (aa != null)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
	}
}
