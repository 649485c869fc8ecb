package com.t4l.awt;

import java.awt.Font;

/**
 * An object that draws text in a font.
 */
public interface HasFont {

	/**
	 * The font the text is drawn in.
	 */
	public Font getFont();

	public void setFont(Font font);

	public void setFontName(String name);

	public void setFontSize(float size);

	public void setFontBold(boolean bold);

	public void setFontItalic(boolean italic);
}
