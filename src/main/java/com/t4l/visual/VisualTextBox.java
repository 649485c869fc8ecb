package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.StyleConstants;

/**
 * A box of text on a page: the text (one font, colour and alignment for all of it) wraps to the
 * width of the bounds, and the box grows downwards to hold it. The text colour is the fill, and
 * may be any paint ("fancy" fills cannot be published as HTML text). An optional background
 * colour fills the box.
 * <P>
 * The alignment is one of the paragraph alignments of <code>StyleConstants</code>: 0 left,
 * 1 centred, 2 right, 3 justified.
 */
public class VisualTextBox extends VisualMember implements Fillable, HasFont,
		BackgroundFillable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The values are the paragraph alignments of StyleConstants, stored as an Integer under
	 * ALIGNMENT_KEY.
	 */
	public static final int LEFT = StyleConstants.ALIGN_LEFT, CENTER = StyleConstants.ALIGN_CENTER,
			RIGHT = StyleConstants.ALIGN_RIGHT, JUSTIFIED = StyleConstants.ALIGN_JUSTIFIED;

	public static final String TEXT_KEY = "text";
	public static final String BOUNDS_KEY = "bounds";
	public static final String FONT_NAME_KEY = "font name";
	public static final String FONT_SIZE_KEY = "font size";
	public static final String FONT_BOLD_KEY = "font bold";
	public static final String FONT_ITALIC_KEY = "font italic";
	public static final String FILL_KEY = "fill";
	public static final String BACKGROUND_KEY = "background fill";
	public static final String BACKGROUND_ACTIVE_KEY = "background fill active";
	public static final String ALIGNMENT_KEY = "alignment";
	public static final String DELETE_TEXT_KEY = "delete text when editing begins";

	/**
	 * Not final: changing these affects every box without a stored font name or size.
	 */
	public static String DEFAULT_FONT_NAME = "SansSerif";
	public static float DEFAULT_FONT_SIZE = 24;

	/** Fonts a browser is sure to have; others are replaced by <code>makeWebSafe()</code>. */
	public static final String[] WEB_SAFE_FONTS = { "Arial", "Helvetica", "Times New Roman",
			"Times", "Courier New", "Courier", "Verdana", "Georgia", "Comic Sans MS",
			"Trebuchet MS", "Arial Black", "Impact", "SansSerif", "Serif", "Monospaced" };

	/**
	 * The editing state is transient and not among the values, so saving and copying leave it out.
	 */
	private transient boolean editing = false;
	private transient int selectionStart = -1, selectionEnd = -1;

	/** The text as a text box object; <code>getText()</code> gives its text. */
	public static class TextBox {
		final VisualTextBox owner;

		TextBox(VisualTextBox owner) {
			this.owner = owner;
		}

		public String getText() {
			return owner.getText();
		}

		public void setText(String s) {
			owner.setText(s);
		}
	}

	/**
	 * Creates a text box 300 pixels wide at 0,0.
	 * 
	 * @param deleteTextWhenEditingBegins true for a placeholder text that goes away as soon as
	 *        the user starts to type.
	 */
	public VisualTextBox(String text, boolean deleteTextWhenEditingBegins) {
		super();
		setValue(TEXT_KEY, text == null ? "" : text);
		setDeleteTextWhenEditingBegins(deleteTextWhenEditingBegins);
		// The height 10 is provisional; fitHeight replaces it with the height of the text.
		setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, 300, 10));
		fitHeight();
	}

	public VisualTextBox(VisualTextBox t) {
		super();
		assign(t);
	}

	public VisualTextBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
	}

	public String getXMLObjectType() {
		return "textbox";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public Object clone() {
		return new VisualTextBox(this);
	}

	public TextBox getTextBox() {
		return new TextBox(this);
	}

	// ---------------------------------------------------------------
	// Text
	// ---------------------------------------------------------------

	public String getText() {
		String s = (String) getValue(TEXT_KEY);
		return s == null ? "" : s;
	}

	public void setText(String s) {
		if (isLocked())
			return;
		setValue(TEXT_KEY, s == null ? "" : s);
		// Text set from outside is no longer a placeholder.
		setDeleteTextWhenEditingBegins(false);
		fitHeight();
	}

	public int getTextLength() {
		return getText().length();
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return Boolean.TRUE.equals(getValue(DELETE_TEXT_KEY));
	}

	public void setDeleteTextWhenEditingBegins(boolean b) {
		// False is stored as null; isDeleteTextWhenEditingBegins reads both as false.
		setValue(DELETE_TEXT_KEY, b ? Boolean.TRUE : null);
	}

	// ---------------------------------------------------------------
	// Editing
	// ---------------------------------------------------------------

	/** True while the user types in this box on the canvas. */
	public boolean isEditing() {
		return editing;
	}

	/**
	 * Starts or stops editing. A placeholder text is emptied when editing begins.
	 */
	public void setEditing(boolean b) {
		// No change, no event.
		if (b == editing)
			return;
		// A locked box cannot start editing but can still stop.
		if (b && isLocked())
			return;
		if (b && isDeleteTextWhenEditingBegins()) {
			// The placeholder is emptied before the caret is placed, so the caret starts at 0.
			setValue(TEXT_KEY, "");
			setDeleteTextWhenEditingBegins(false);
		}
		editing = b;
		if (b) {
			// The caret starts at the end of the text.
			selectionStart = getTextLength();
			selectionEnd = -1;
		} else {
			selectionStart = -1;
			selectionEnd = -1;
		}
		firePropertyChanged("editing", Boolean.valueOf(!b), Boolean.valueOf(b));
	}

	/**
	 * @return {start, end} of the selected text while editing; end is -1 when only a caret is
	 *         shown (at start), and both are -1 when not editing.
	 */
	public int[] getSelection() {
		if (!editing)
			return new int[] { -1, -1 };
		return new int[] { selectionStart, selectionEnd };
	}

	/**
	 * Sets the selection while editing; <code>end == start</code> or -1 gives a caret.
	 */
	public void setSelection(int start, int end) {
		if (!editing)
			return;
		int len = getTextLength();
		// Both ends are kept within the text; an end of -1 stays a caret.
		start = Math.max(0, Math.min(start, len));
		if (end != -1)
			end = Math.max(0, Math.min(end, len));
		// An empty range becomes a caret.
		if (end == start)
			end = -1;
		// A reversed range is swapped, so start is never past end: 5,2 becomes 2,5.
		if (end != -1 && end < start) {
			int k = end;
			end = start;
			start = k;
		}
		selectionStart = start;
		selectionEnd = end;
	}

	/** Replaces the selection (or inserts at the caret) while editing. */
	public void replaceSelection(String s) {
		if (!editing || isLocked())
			return;
		String t = getText();
		int start = selectionStart;
		// With only a caret the text is inserted there. Text "abcd", selection 1 to 3 and "X" give
		// "aXd" with the caret at 2.
		int end = selectionEnd == -1 ? selectionStart : selectionEnd;
		setValue(TEXT_KEY, t.substring(0, start) + s + t.substring(end));
		selectionStart = start + s.length();
		selectionEnd = -1;
		fitHeight();
	}

	// ---------------------------------------------------------------
	// Font
	// ---------------------------------------------------------------

	public Font getFont() {
		String name = (String) getValue(FONT_NAME_KEY);
		Number size = (Number) getValue(FONT_SIZE_KEY);
		int style = Font.PLAIN;
		if (Boolean.TRUE.equals(getValue(FONT_BOLD_KEY)))
			style |= Font.BOLD;
		if (Boolean.TRUE.equals(getValue(FONT_ITALIC_KEY)))
			style |= Font.ITALIC;
		// The Font constructor takes only a whole size, so the font is made at 1 and derived to
		// the stored float size, which keeps sizes such as 10.5.
		Font f = new Font(name == null ? DEFAULT_FONT_NAME : name, style, 1);
		return f.deriveFont(size == null ? DEFAULT_FONT_SIZE : size.floatValue());
	}

	public void setFont(Font font) {
		if (isLocked())
			return;
		setValue(FONT_NAME_KEY, font.getFamily());
		setValue(FONT_SIZE_KEY, new Float(font.getSize2D()));
		setValue(FONT_BOLD_KEY, font.isBold() ? Boolean.TRUE : null);
		setValue(FONT_ITALIC_KEY, font.isItalic() ? Boolean.TRUE : null);
		fitHeight();
	}

	public void setFontName(String name) {
		if (isLocked())
			return;
		setValue(FONT_NAME_KEY, name);
		fitHeight();
	}

	public void setFontSize(float size) {
		if (isLocked())
			return;
		// A zero or negative size is refused.
		if (size <= 0)
			throw new IllegalArgumentException("Illegal font size: " + size);
		setValue(FONT_SIZE_KEY, new Float(size));
		fitHeight();
	}

	public void setFontBold(boolean b) {
		if (isLocked())
			return;
		setValue(FONT_BOLD_KEY, b ? Boolean.TRUE : null);
		fitHeight();
	}

	public void setFontItalic(boolean b) {
		if (isLocked())
			return;
		setValue(FONT_ITALIC_KEY, b ? Boolean.TRUE : null);
		fitHeight();
	}

	public int getAlignment() {
		Number n = (Number) getValue(ALIGNMENT_KEY);
		return n == null ? LEFT : n.intValue();
	}

	public void setAlignment(int a) {
		if (isLocked())
			return;
		if (a != LEFT && a != CENTER
				&& a != RIGHT && a != JUSTIFIED)
			throw new IllegalArgumentException("Illegal alignment: " + a);
		setValue(ALIGNMENT_KEY, new Integer(a));
	}

	// ---------------------------------------------------------------
	// Fills
	// ---------------------------------------------------------------

	/** The paint of the text (black unless set). */
	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		return p == null ? Color.black : p;
	}

	public void setFill(Paint p) {
		if (isLocked())
			return;
		setValue(FILL_KEY, p);
	}

	/** True if the text is painted with something other than a plain colour. */
	public boolean hasFancyFills() {
		return !(getFill() instanceof Color);
	}

	public Color getBackgroundFill() {
		Color c = (Color) getValue(BACKGROUND_KEY);
		return c == null ? Color.white : c;
	}

	public void setBackgroundFill(Color c) {
		if (isLocked())
			return;
		setValue(BACKGROUND_KEY, c);
	}

	public boolean isBackgroundFillActive() {
		return Boolean.TRUE.equals(getValue(BACKGROUND_ACTIVE_KEY));
	}

	public void setBackgroundFillActive(boolean b) {
		if (isLocked())
			return;
		setValue(BACKGROUND_ACTIVE_KEY, b ? Boolean.TRUE : null);
	}

	/**
	 * Changes the font to a web-safe one (keeping its kind: serif, monospaced or sans serif)
	 * and a translucent fill to an opaque colour, so a browser shows the text as it is here.
	 */
	public void makeWebSafe() {
		boolean wasLocked = isLocked();
		// setFontName and setFill do nothing while locked, so the lock is lifted here and restored
		// at the end.
		setLocked(false);
		String name = getFont().getFamily();
		boolean safe = false;
		for (int i = 0; i < WEB_SAFE_FONTS.length; i++)
			if (WEB_SAFE_FONTS[i].equalsIgnoreCase(name))
				safe = true;
		if (!safe) {
			String lower = name.toLowerCase();
			// Monospaced names are checked first. A name with "serif" but not "sans", or with
			// "times", maps to Times New Roman, and the rest, sans serif names included, to Arial.
			if (lower.indexOf("mono") != -1 || lower.indexOf("courier") != -1)
				setFontName("Courier New");
			else if (lower.indexOf("serif") != -1 && lower.indexOf("sans") == -1
					|| lower.indexOf("times") != -1)
				setFontName("Times New Roman");
			else
				setFontName("Arial");
		}
		Paint p = getFill();
		// Only a plain colour loses its alpha; the box's own alpha is left as it is.
		if (p instanceof Color && ((Color) p).getAlpha() != 255) {
			Color c = (Color) p;
			setFill(new Color(c.getRed(), c.getGreen(), c.getBlue()));
		}
		setLocked(wasLocked);
	}

	// ---------------------------------------------------------------
	// Layout and painting
	// ---------------------------------------------------------------

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/** The text with its font (and paint, if a colour) as attributes. */
	public AttributedString getAttributedString() {
		String text = getText();
		AttributedString as = new AttributedString(text);
		// An attribute cannot be added to an empty AttributedString, so empty text stays bare.
		if (text.length() > 0) {
			as.addAttribute(TextAttribute.FONT, getFont());
			Paint p = getFill();
			as.addAttribute(TextAttribute.FOREGROUND, p);
		}
		return as;
	}

	/** A line of laid out text and the index of its first character in the text. */
	static class Line {
		final TextLayout layout;
		final int start, length;

		Line(TextLayout layout, int start, int length) {
			this.layout = layout;
			this.start = start;
			this.length = length;
		}
	}

	/** Breaks the text into lines for the given width. Line breaks in the text are kept. */
	Line[] getLines(float width) {
		Vector v = new Vector();
		String text = getText();
		Font font = getFont();
		int start = 0;
		// The test is <= so a text ending in a line break, or an empty text, still gets a final
		// empty line: "a\n" gives the line "a" and an empty line starting at 2.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String para = text.substring(start, end);
			if (para.length() == 0) {
				// An empty paragraph is laid out as a space so it gets the height of a line; its
				// length stays 0.
				v.add(new Line(new TextLayout(" ", font, FRC), start, 0));
			} else {
				AttributedString as = new AttributedString(para);
				as.addAttribute(TextAttribute.FONT, font);
				AttributedCharacterIterator aci = as.getIterator();
				LineBreakMeasurer lbm = new LineBreakMeasurer(aci, FRC);
				while (lbm.getPosition() < aci.getEndIndex()) {
					int from = lbm.getPosition();
					// Keeps the wrap width positive when the box width is zero or negative.
					TextLayout tl = lbm.nextLayout(Math.max(1, width));
					// Every line but the last of a paragraph is justified; the last stays ragged.
					if (getAlignment() == JUSTIFIED && lbm.getPosition() < aci.getEndIndex())
						tl = tl.getJustifiedLayout(width);
					// from counts within the paragraph; adding start makes it an index in the
					// whole text.
					v.add(new Line(tl, start + from, lbm.getPosition() - from));
				}
			}
			// Skips the line break, which belongs to no line.
			start = end + 1;
		}
		return (Line[]) v.toArray(new Line[v.size()]);
	}

	TextLayout[] getLayouts(float width) {
		Line[] lines = getLines(width);
		TextLayout[] tl = new TextLayout[lines.length];
		for (int i = 0; i < tl.length; i++)
			tl[i] = lines[i].layout;
		return tl;
	}

	/**
	 * While editing: the caret, or the highlight of the selected text, in untransformed
	 * coordinates; otherwise null.
	 */
	public Shape getCaretShape() {
		if (!editing)
			return null;
		Rectangle2D r = getBounds(false);
		Line[] lines = getLines((float) r.getWidth());
		GeneralPath path = new GeneralPath();
		int from = selectionStart, to = selectionEnd == -1 ? selectionStart : selectionEnd;
		float y = 0;
		for (int i = 0; i < lines.length; i++) {
			Line l = lines[i];
			TextLayout tl = l.layout;
			float top = y;
			y += tl.getAscent();
			float x = (float) r.getX() + getLineOffset(tl, (float) r.getWidth());
			int lineEnd = l.start + l.length;
			// A line is the last of its paragraph when the next line starts past its end, across
			// the gap of the line break. Only then does a caret at its end belong to it; after a
			// soft wrap that position is the next line's start.
			boolean last = i == lines.length - 1 || lines[i + 1].start > lineEnd;
			AffineTransform t = AffineTransform.getTranslateInstance(x, r.getY() + y);
			if (from == to) {
				if (from >= l.start && (from < lineEnd || (from == lineEnd && last))) {
					// The caret index is kept within the characters of the layout.
					int k = Math.min(from - l.start, tl.getCharacterCount());
					Shape[] carets = tl.getCaretShapes(k);
					// Only the x of the caret is used; the caret is drawn as a bar 1 wide and as
					// tall as the line.
					Rectangle2D c = t.createTransformedShape(carets[0]).getBounds2D();
					path.append(new Rectangle2D.Double(c.getX(), r.getY() + top, 1, tl
							.getAscent()
							+ tl.getDescent()), false);
					return path;
				}
			} else if (from < lineEnd && to > l.start) {
				// The selection is cut to the part on this line, so a range over several lines
				// highlights each of them.
				int a = Math.max(from, l.start) - l.start, b = Math.min(to, lineEnd) - l.start;
				a = Math.min(a, tl.getCharacterCount());
				b = Math.min(b, tl.getCharacterCount());
				path.append(t.createTransformedShape(tl.getLogicalHighlightShape(a, b)), false);
			}
			y += tl.getDescent() + tl.getLeading();
		}
		return path;
	}

	/** The height the text needs at the given width. */
	public float getTextHeight(float width) {
		// The same line stepping as painting, so the box fits what is drawn.
		TextLayout[] tl = getLayouts(width);
		float h = 0;
		for (int i = 0; i < tl.length; i++)
			h += tl[i].getAscent() + tl[i].getDescent() + tl[i].getLeading();
		return h;
	}

	/** Makes the box as tall as its text. */
	void fitHeight() {
		Rectangle2D r = getBounds(false);
		// Rounded up to whole pixels and written only when it differs: two lines of 28.3 give 57.
		double h = Math.ceil(getTextHeight((float) r.getWidth()));
		if (h != r.getHeight())
			setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), h));
	}

	/** The outline of the text, laid out in the bounds. */
	public Shape getTextShape() {
		Rectangle2D r = getBounds(false);
		TextLayout[] tl = getLayouts((float) r.getWidth());
		GeneralPath path = new GeneralPath();
		float y = 0;
		for (int i = 0; i < tl.length; i++) {
			y += tl[i].getAscent();
			float x = getLineOffset(tl[i], (float) r.getWidth());
			AffineTransform t = AffineTransform.getTranslateInstance(r.getX() + x, r.getY() + y);
			path.append(tl[i].getOutline(t), false);
			y += tl[i].getDescent() + tl[i].getLeading();
		}
		return path;
	}

	private float getLineOffset(TextLayout tl, float width) {
		int a = getAlignment();
		// Centred, a width of 300 and an advance of 100 give an offset of 100. Justified lines
		// start at 0 like left ones.
		if (a == CENTER)
			return (width - tl.getAdvance()) / 2;
		if (a == RIGHT)
			return width - tl.getAdvance();
		return 0;
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		Rectangle2D r = getBounds(false);
		// The background goes first so the text lies on top.
		if (isBackgroundFillActive()) {
			g.setPaint(getBackgroundFill());
			g.fill(r);
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The layouts carry only the font, so the text is drawn in the paint set here.
		g.setPaint(getFill());
		TextLayout[] tl = getLayouts((float) r.getWidth());
		float y = 0;
		for (int i = 0; i < tl.length; i++) {
			y += tl[i].getAscent();
			tl[i].draw(g, (float) (r.getX() + getLineOffset(tl[i], (float) r.getWidth())),
					(float) (r.getY() + y));
			y += tl[i].getDescent() + tl[i].getLeading();
		}
	}

	public Shape getMemberOutline() {
		return getBounds(false);
	}

	public Rectangle2D getBounds(boolean applyTransform) {
		Rectangle2D r = getRectangleValue(BOUNDS_KEY);
		// The same default as a new text box.
		if (r == null)
			r = new Rectangle2D.Double(0, 0, 300, 10);
		if (applyTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	/** Sets the bounds; the height is then fitted to the text. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		// A copy of r is stored, and its height is then replaced by fitHeight.
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r
				.getHeight()));
		fitHeight();
	}

	/**
	 * Converts the text to a shape member with the same outline and fill, for fills that HTML
	 * text cannot show.
	 */
	public VisualShape toShape() {
		// The text outline is untransformed, so the box's transform is copied onto the shape.
		VisualShape s = new VisualShape(getTextShape());
		s.setFill(getFill());
		s.setFillActive(true);
		s.setStrokeActive(false);
		s.setTransform(getTransform());
		s.setName(getName());
		s.setAlpha(getAlpha());
		Object alt = getValue(HTMLUtils.KEY_ALTTAG);
		// Without an alt tag of its own, the shape is described by the text.
		if (alt != null)
			s.setValue(HTMLUtils.KEY_ALTTAG, alt);
		else
			s.setValue(HTMLUtils.KEY_ALTTAG, getText());
		return s;
	}

	// ---------------------------------------------------------------
	// HTML
	// ---------------------------------------------------------------

	/**
	 * Writes the text as HTML text placed like the box; text with a fancy fill, a transform,
	 * filters or a shadow is written as an image instead.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d) throws IOException {
		if (!isHTMLText()) {
			super.exportHTML(writer, offset, rm, style, d);
			return;
		}
		exportHTMLText(writer, offset, rm, style, d, getBounds(false), "");
	}

	/** True if this box can be published as HTML text (not as an image of itself). */
	boolean isHTMLText() {
		// exportHTMLText casts the fill to Color, which this test ensures by refusing fancy fills.
		return !(hasFancyFills() || !getTransform().isIdentity() || getImageFilter() != null
				|| isShadowActive());
	}

	/**
	 * Writes the text in a div placed at the given rectangle of the page.
	 * 
	 * @param extraCSS more declarations for the div's style, such as overflow.
	 */
	void exportHTMLText(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d, Rectangle2D r, String extraCSS)
			throws IOException {
		String lf = System.getProperty("line.separator");
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas == null ? new Rectangle2D.Double(0, 0, d.width, d.height)
				: canvas.getBounds();
		Font f = getFont();
		Color color = (Color) getFill();
		// Converts canvas units to output pixels: a canvas 800 wide exported 400 wide turns a font
		// size of 24 into 12px.
		double scale = d.width / c.getWidth();
		String align = "left";
		if (getAlignment() == CENTER)
			align = "center";
		else if (getAlignment() == RIGHT)
			align = "right";
		else if (getAlignment() == JUSTIFIED)
			align = "justify";
		StringBuffer css = new StringBuffer();
		css.append("font-family:" + toCSSFamily(f.getFamily()) + "; ");
		css.append("font-size:" + HTMLUtils.formatDouble(f.getSize2D() * scale) + "px; ");
		if (f.isBold())
			css.append("font-weight:bold; ");
		if (f.isItalic())
			css.append("font-style:italic; ");
		css.append("color:" + toHTMLColor(color) + "; text-align:" + align + ";");
		if (isBackgroundFillActive())
			css.append(" background-color:" + toHTMLColor(getBackgroundFill()) + ";");
		if (getAlpha() < 1)
			css.append(" opacity:" + HTMLUtils.formatDouble(getAlpha()) + ";");
		String className = style.addStyle(css.toString());
		writer.write(lf);
		// Position and width are percentages of the canvas so the div follows the page's size: x
		// 200 on a canvas 800 wide gives left 25%. No height is set, so the div grows with its
		// text.
		writer.write(offset + "<div id=\"text." + getID()
				+ "\" class=\"" + className + "\" style=\"position:absolute; top:"
				+ HTMLUtils.formatDouble(100 * r.getY() / c.getHeight()) + "%; left:"
				+ HTMLUtils.formatDouble(100 * r.getX() / c.getWidth()) + "%; width:"
				+ HTMLUtils.formatDouble(100 * r.getWidth() / c.getWidth()) + "%;" + extraCSS
				+ "\">" + lf);
		writer.write(offset + "\t");
		Object link = getLink();
		String anchor = null;
		if (link != null)
			anchor = HTMLUtils.formatLinking(link, getLinkType(), rm);
		if (anchor != null)
			writer.write(anchor);
		String text = HTMLUtils.encode(getText());
		// Line breaks, with or without a carriage return, become <br> after the text is encoded.
		writer.write(text.replaceAll("\r?\n", "<br>"));
		if (anchor != null)
			writer.write("</a>");
		writer.write(lf + offset + "</div>" + lf);
	}

	static String toHTMLColor(Color c) {
		// The alpha is dropped: Color(255, 128, 0) gives "#ff8000".
		return String.format("#%06x", c.getRGB() & 0xffffff);
	}

	/** Java's logical fonts as the generic families browsers know; other fonts by name. */
	static String toCSSFamily(String family) {
		// Java's dialog fonts map to the generic families too; any other name is quoted.
		if (family.equals("SansSerif") || family.equals("Dialog"))
			return "sans-serif";
		if (family.equals("Serif"))
			return "serif";
		if (family.equals("Monospaced") || family.equals("DialogInput"))
			return "monospace";
		return "'" + family + "'";
	}

	// ---------------------------------------------------------------
	// Copying
	// ---------------------------------------------------------------

	public void assign(Object o) {
		if (!(o instanceof VisualTextBox))
			throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a "
					+ o.getClass().getName());
		assignMember((VisualTextBox) o, false);
	}

	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		VisualTextBox t = (VisualTextBox) o;
		// Compares the values as read, defaults included, so an unset font equals the default
		// font.
		return getText().equals(t.getText()) && getFont().equals(t.getFont())
				&& getFill().equals(t.getFill()) && getAlignment() == t.getAlignment()
				&& isBackgroundFillActive() == t.isBackgroundFillActive()
				&& getBackgroundFill().equals(t.getBackgroundFill());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// editing comes back false; the selection fields are set again whenever editing starts.
		readObjectData(in);
	}
}
