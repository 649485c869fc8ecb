package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Supplies the Fade, Typewriter, Scroll and Zoom effects, each drawn by wrapping the text box's
 * attributed string to the box width and painting it under a composite or transform that depends
 * on progress.
 */
public class BasicTextEffects implements TextEffectRenderer, SwingConstants {
	String FADE = "Fade";
	String TYPEWRITER = "Typewriter";
	String SCROLL = "Scroll";
	String ZOOM = "Zoom";
	String[] names = { FADE, TYPEWRITER, SCROLL, ZOOM };
	String UP = "Up";
	String DOWN = "Down";
	String LEFT = "Left";
	String RIGHT = "Right";
	String[] directions = { UP, DOWN, LEFT, RIGHT };
	String FADE_IN = "Fade In";
	String FADE_OUT = "Fade Out";
	String OUT = "Out";
	String IN = "In";
	String IN_AND_OUT = "In & Out";
	String[] zoomOptions = { FADE_IN, FADE_OUT, IN, OUT };
	String[] fadeOptions = { IN, OUT, IN_AND_OUT };

	public String[] getNames() {
		return names;
	}

	/**
	 * Gets the options for a specific type.
	 */
	public String[] getOptions(String name) {
		// Throws NullPointerException on a null name; an unknown name gets an empty array rather
		// than null.
		if (name.equals(SCROLL)) {
			return directions;
		} else if (name.equals(ZOOM)) {
			return zoomOptions;
		} else if (name.equals(FADE)) {
			return fadeOptions;
		} else {
			return new String[0];
		}
	}

	/**
	 * Paints a text effect within the bounds of a text box.
	 * 
	 * @param g the graphics context
	 * @param textBox a box whose bounds contain the area to paint the effect in and whose attributed string contains the text to paint
	 * @param name the name of the text effect
	 * @param options the options for the text effect
	 * @param progress a value in the range [0, 1] specifying the progress of the effect
	 */
	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float progress) {
		// Paints with a temporary composite and transform over the caller's graphics and restores
		// both before returning.
		int alignment = textBox.getAlignment();
		AttributedString attrString = textBox.getAttributedString();
		Dimension size = new Dimension(textBox.getCanvas().getWidth(), textBox.getCanvas().getHeight());
		Rectangle bounds = textBox.getBounds().getBounds();

		//prepare composite and transform
		Composite oldComposite = g.getComposite();
		AffineTransform oldTransform = g.getTransform();

		// A null name reaches the fade branch, and the zoom check further down treats it as
		// not Zoom.
		if (name == null || name.equals(FADE)) {
			//support multiple fade options

			if (options.equals(OUT)) {
				// Out inverts progress, so alpha falls from 1 to 0; any option that is neither Out
				// nor In & Out fades in.
				progress = 1 - progress;
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)progress));
			} else if (options.equals(IN_AND_OUT)) {
				// The sine peaks at progress 0.5, so alpha goes 0 to 1 and back to 0 over the
				// effect.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)Math.sin(progress * Math.PI)));
			} else {/* Fade In */
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)progress));
			}

		} else {
			if (name.equals(ZOOM) && (options.equals(FADE_IN) || options.equals(FADE_OUT))) {
				// Zoom's fade options only set alpha rising with progress; the scaling itself is
				// applied in the later Zoom block.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
			} else if (name.equals(TYPEWRITER)) {
				AttributedCharacterIterator aci = attrString.getIterator();
				int length = aci.getEndIndex();
				// Keeps a rounded prefix of the characters, for example 10 characters at progress
				// 0.26 gives (int)(2.6 + 0.5) = 3.
				attrString = new AttributedString(aci, 0, (int)(length * progress + 0.5f));
			} else if (name.equals(SCROLL)) {
				//support multiple scroll options
				AffineTransform transform = new AffineTransform();
				if (options.equals(RIGHT)) {
					// At progress 0 the shift is bounds.x + bounds.width, which puts the box's
					// right edge at x 0, just off the left side; at progress 1 the shift is zero.
					transform.translate(-(1 - progress) * (bounds.x + bounds.width), 0);
				} else if (options.equals(LEFT)) {
					// Starts the box's left edge at the canvas width, off the right side, and
					// slides it left into place.
					transform.translate((1 - progress) * (size.width - bounds.x), 0);
				} else if (options.equals(DOWN)) {
					transform.translate(0, -(1 - progress) * (bounds.y + bounds.height));
				} else {/* Up */
					transform.translate(0, (1 - progress) * (size.height - bounds.y));
				}
				// The scroll shift is pre-concatenated so it is applied in device space after the
				// caller's transform.
				AffineTransform t = new AffineTransform(oldTransform);
				t.preConcatenate(transform);
				g.setTransform(t);
			}
		}

		if (ZOOM.equals(name)) {
			//support multiple zoom options
			AffineTransform transform = new AffineTransform();

			// Moves to the box centre, scales, then moves back, so the box scales about its own
			// centre. Integer division can put the centre half a pixel to the left.
			transform.translate(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

			// Zoom in grows from 0.1 to 1.0; zoom out shrinks from 1.5 to 1.0, so both end at
			// natural size when progress is 1.
			float ratio;
			if (options.equals(FADE_IN) || options.equals(IN)) {
				//zoom in
				ratio = (float)(0.1 + progress * (1.0 - 0.1));
			} else {
				//zoom out
				ratio = (float)(1.5 - progress * (1.5 - 1.0));
			}
			transform.scale(ratio, ratio);

			transform.translate(-(bounds.x + bounds.width / 2), -(bounds.y + bounds.height / 2));
			AffineTransform t = new AffineTransform(oldTransform);
			t.preConcatenate(transform);
			g.setTransform(t);
		}

		//draw text box
		float xOffset;
		float yOffset = 0;

		TextLayout[] tl = getLayouts(g, attrString, bounds.width);
		for (int index = 0; index < tl.length; index++) {
			// Each line's baseline sits one ascent below the previous line's descent and leading.
			yOffset += tl[index].getAscent();

			if (alignment == VisualTextBox.CENTER) {
				// Both operands are converted to float, so centring keeps fractional pixels.
				xOffset = bounds.width / 2 - tl[index].getAdvance() / 2;
			} else if (alignment == VisualTextBox.RIGHT) {
				xOffset = bounds.width - tl[index].getAdvance();
			} else {
				xOffset = 0;
			}

			tl[index].draw(g, bounds.x + xOffset, bounds.y + yOffset);

			yOffset += tl[index].getDescent() + tl[index].getLeading();
		}

		//restore composite and transform
		g.setComposite(oldComposite);
		g.setTransform(oldTransform);
	}

	/**
	 * Splits the text into paragraphs at each '\n' or '\r', then wraps each paragraph to the
	 * width. Empty text gives an empty array.
	 */
	public TextLayout[] getLayouts(Graphics2D g, AttributedString attrString, float width) {
		FontRenderContext frc = g.getFontRenderContext();

		AttributedCharacterIterator aci = attrString.getIterator();
		if (aci.getEndIndex() == 0) {
			return new TextLayout[0];
		}

		StringBuffer sb = new StringBuffer();
		Vector paragraphs = new Vector();
		int startIndex = 0;

		while (aci.getIndex() < aci.getEndIndex()) {
			char c = aci.current();
			// A "\r\n" pair counts as two breaks, so it produces an extra blank line.
			if (c == '\n' || c == '\r') {
				int i = aci.getIndex();
				if (i == startIndex) {
					// An empty paragraph becomes a single space with the break character's
					// attributes, so the blank line still has a height.
					paragraphs.add(new AttributedString(" ", aci.getAttributes()));
				} else {
					paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
				}
				aci.setIndex(i);
				startIndex = aci.getIndex() + 1;
			}
			sb.append(c);
			aci.next();
		}
		if (startIndex != aci.getIndex()) {
			paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
		}

		Vector v = new Vector();
		for (int p = 0; p < paragraphs.size(); p++) {
			AttributedString s = (AttributedString)paragraphs.get(p);
			LineBreakMeasurer lbm = new LineBreakMeasurer(s.getIterator(), frc);
			boolean done = false;
			while (!done) {
				// Passing Integer.MAX_VALUE as the limit lets line breaks come only from the
				// width; with the requireNextWord flag set to false, a word wider than the line is
				// split across lines.
				TextLayout tl = lbm.nextLayout(width, Integer.MAX_VALUE, false);
				if (tl == null) {
					done = true;
				} else {
					v.add(tl);
				}
			}
		}

		return (TextLayout[])v.toArray(new TextLayout[v.size()]);
	}

	/**
	 * Joins the characters and wraps the result in double quotes.
	 */
	public static String toString(AttributedString s) {
		StringBuffer b = new StringBuffer();
		AttributedCharacterIterator i = s.getIterator();
		for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i.next()) {
			b.append(c);
		}
		return new StringBuffer("\"").append(b.toString()).append("\"").toString();
	}
}
