/*
 * Keeps a text group's children in step for font changes. Each setter passes the same change to
 * every real child and then drops the group's cached image, so the group is drawn again with the
 * new font.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.util.Hashtable;

class VisualTextGroup extends VisualFillableGroup implements Fillable, HasFont {
	public static final long serialVersionUID = -345124;
	public VisualTextGroup(Object[] childvec, XMLTag orig,
			Hashtable idHash) {
		super(childvec, orig,idHash);
	}
	public VisualTextGroup(VisualTextGroup orig) { super(orig); }
	public Object clone() {
		return new VisualTextGroup(this);
	}
	public void setFont(Font font) {
		// Casts each real child to HasFont, so a child that does not implement it throws
		// ClassCastException partway through the loop.
		for(int i = 0; i < getRealChildCount(); i++)
			((HasFont) getChildAt(i)).setFont(font);
		clearCachedImage();
	}
	public Font getFont() {
		// Reports the font of the last real child only, so it stands for the whole group only
		// after a setter has made all children match.
		return ((HasFont) getChildAt(getRealChildCount() - 1)).getFont();
	}
	public void setFontName(String s) {
		for(int i = 0; i < getRealChildCount(); i++)
			((HasFont) getChildAt(i)).setFontName(s);
		clearCachedImage();
	}
	public void setFontSize(float f) {
		for(int i = 0; i < getRealChildCount(); i++)
			((HasFont) getChildAt(i)).setFontSize(f);
		clearCachedImage();
	}
	public void setFontBold(boolean val) {
		for(int i = 0; i < getRealChildCount(); i++)
			((HasFont) getChildAt(i)).setFontBold(val);
		clearCachedImage();
	}
	public void setFontItalic(boolean val) {
		for(int i = 0; i < getRealChildCount(); i++)
			((HasFont) getChildAt(i)).setFontItalic(val);
		clearCachedImage();
	}
}
