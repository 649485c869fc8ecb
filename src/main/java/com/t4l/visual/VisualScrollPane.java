package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.tree.TreeNode;

/**
 * A window on a page that shows one member (usually a text box) and can scroll vertically when
 * the member is taller than the window. The member keeps the window's width (less the scroll
 * bar, if shown) and lies at its top.
 */
public class VisualScrollPane extends VisualMember implements Serializable, com.t4l.awt.HasFont,
		com.t4l.awt.Fillable, com.t4l.awt.BackgroundFillable {
	private static final long serialVersionUID = 1L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String VERTICAL_SCROLLBAR_KEY = "vertical scroll bar";
	public static final String HORIZONTAL_SCROLLBAR_KEY = "horizontal scroll bar";

	/** The width of a scroll bar, in pixels. */
	public static final int SCROLLBAR_WIDTH = 15;

	/** How far the view is scrolled down. */
	private transient double viewY = 0;

	protected VisualScrollPane() {
		super();
		constructChildren();
	}

	public VisualScrollPane(VisualScrollPane p) {
		super();
		constructChildren();
		assign(p);
	}

	public VisualScrollPane(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		constructChildren();
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		loadChildren(tag, resources, cancellable);
	}

	/**
	 * Puts a member in a new scroll pane.
	 * 
	 * @param horizontal whether a horizontal scroll bar is shown (never needed: the member
	 *        takes the pane's width).
	 * @param vertical whether the vertical scroll bar is shown.
	 * @param bounds the pane's bounds; null to use the member's.
	 */
	public static VisualScrollPane create(VisualMember m, boolean horizontal, boolean vertical,
			Rectangle2D bounds) {
		VisualScrollPane p = new VisualScrollPane();
		Rectangle2D r = bounds != null ? bounds : m.getBounds(false);
		p.setName(m.getName());
		p.setTransform(m.getTransform());
		boolean wasLocked = m.isLocked();
		// The pane takes over the member's transform, so the member is unlocked to drop its own
		// and to be laid out, then its lock is restored.
		m.setLocked(false);
		m.removeTransform();
		p.setValue(HORIZONTAL_SCROLLBAR_KEY, horizontal ? Boolean.TRUE : null);
		p.setValue(VERTICAL_SCROLLBAR_KEY, vertical ? Boolean.TRUE : null);
		// A copy, so later changes to the caller's rectangle do not move the pane.
		p.setValue(BOUNDS_KEY, r.clone());
		// The member is inserted after the bounds are set. The layout run by setValue() does
		// nothing while the pane is empty, so layoutView() is called again here.
		p.insert(m, 0);
		p.layoutView();
		m.setLocked(wasLocked);
		return p;
	}

	public String getXMLObjectType() {
		return "scrollpane";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/** A pane holds one member. */
	public boolean canAcceptChild(TreeNode n) {
		// Accepts a member only while the pane holds none.
		return n instanceof VisualMember && getRealChildCount() == 0;
	}

	public Object clone() {
		return new VisualScrollPane(this);
	}

	/** The member shown, or null. */
	public VisualMember getView() {
		return (VisualMember) getChildAt(0);
	}

	/* The font of a scroll pane is that of the text it shows (null when it shows no text). */
	private com.t4l.awt.HasFont getFontView() {
		return getChildCount() > 0 && getChildAt(0) instanceof com.t4l.awt.HasFont ? (com.t4l.awt.HasFont) getChildAt(0) : null;
	}

	public java.awt.Font getFont() {
		return getFontView() == null ? null : getFontView().getFont();
	}

	public void setFont(java.awt.Font font) {
		if (getFontView() != null)
			getFontView().setFont(font);
	}

	public void setFontName(String name) {
		if (getFontView() != null)
			getFontView().setFontName(name);
	}

	public void setFontSize(float size) {
		if (getFontView() != null)
			getFontView().setFontSize(size);
	}

	public void setFontBold(boolean bold) {
		if (getFontView() != null)
			getFontView().setFontBold(bold);
	}

	public void setFontItalic(boolean italic) {
		if (getFontView() != null)
			getFontView().setFontItalic(italic);
	}

	/* Its fills are those of the text it shows. */
	public java.awt.Paint getFill() {
		return getView() instanceof com.t4l.awt.Fillable ? ((com.t4l.awt.Fillable) getView()).getFill() : null;
	}

	public void setFill(java.awt.Paint p) {
		if (getView() instanceof com.t4l.awt.Fillable)
			((com.t4l.awt.Fillable) getView()).setFill(p);
	}

	public Color getBackgroundFill() {
		return getView() instanceof com.t4l.awt.BackgroundFillable ? ((com.t4l.awt.BackgroundFillable) getView()).getBackgroundFill() : null;
	}

	public void setBackgroundFill(Color c) {
		if (getView() instanceof com.t4l.awt.BackgroundFillable)
			((com.t4l.awt.BackgroundFillable) getView()).setBackgroundFill(c);
	}

	public boolean isBackgroundFillActive() {
		return getView() instanceof com.t4l.awt.BackgroundFillable && ((com.t4l.awt.BackgroundFillable) getView()).isBackgroundFillActive();
	}

	public void setBackgroundFillActive(boolean b) {
		if (getView() instanceof com.t4l.awt.BackgroundFillable)
			((com.t4l.awt.BackgroundFillable) getView()).setBackgroundFillActive(b);
	}

	public boolean isVerticalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(VERTICAL_SCROLLBAR_KEY));
	}

	public void setVerticalScrollBarVisible(boolean b) {
		if (isLocked())
			return;
		// Only stored bounds are refreshed. While the bar is hidden, getBounds(false) reports the
		// member's height, so storing it keeps the height the pane showed when the bar is
		// switched.
		if (getRectangleValue(BOUNDS_KEY) != null)
			setValue(BOUNDS_KEY, getBounds(false));
		setValue(VERTICAL_SCROLLBAR_KEY, b ? Boolean.TRUE : null);
		layoutView();
	}

	/** True if the member is taller than the pane, so a scroll bar would be of use. */
	public boolean isVerticalScrollBarCapable() {
		VisualMember v = getView();
		if (v == null)
			return false;
		Rectangle2D r = getBounds(false);
		// A text box is measured at the width it would wrap to, less the bar. The half pixel of
		// slack keeps rounding from calling for a bar.
		double w = r.getWidth() - (isVerticalScrollBarVisible() ? SCROLLBAR_WIDTH : 0);
		double h = v.getBounds(false).getHeight();
		if (v instanceof VisualTextBox)
			h = ((VisualTextBox) v).getTextHeight((float) w);
		return h > r.getHeight() + .5;
	}

	/** Scrolls the view, within the member's height. */
	public void setViewPosition(double y) {
		VisualMember v = getView();
		double max = 0;
		if (v != null)
			max = Math.max(0, v.getBounds(false).getHeight() - getBounds(false).getHeight());
		// Clamped to between 0 and the member's height less the pane's. A member 300 tall in a
		// pane 100 tall scrolls from 0 to 200, and a member shorter than the pane does not scroll.
		viewY = Math.max(0, Math.min(y, max));
	}

	/** Puts the member at the top left of the pane, as wide as the pane. */
	void layoutView() {
		VisualMember v = getView();
		if (v == null)
			return;
		Rectangle2D r = getBounds(false);
		double w = r.getWidth() - (isVerticalScrollBarVisible() ? SCROLLBAR_WIDTH : 0);
		Rectangle2D vr = v.getBounds(false);
		boolean wasLocked = v.isLocked();
		v.setLocked(false);
		// The member's lock is lifted only for this call and then restored. The width floor of 1
		// turns a pane 10 wide with a 15-pixel bar into a member 1 wide rather than -5.
		v.setBounds(new Rectangle2D.Double(r.getX(), r.getY(), Math.max(1, w), vr.getHeight()));
		v.setLocked(wasLocked);
		// Re-clamps the scroll position against the member's height after the layout.
		setViewPosition(viewY);
	}

	public Rectangle2D getBounds(boolean applyTransform) {
		Rectangle2D r = getRectangleValue(BOUNDS_KEY);
		VisualMember v = getChildCount() > 0 ? getView() : null;
		// Without stored bounds, the pane takes the member's bounds, or an empty rectangle when it
		// holds nothing.
		if (r == null) {
			r = v == null ? new Rectangle2D.Double() : v.getBounds(false);
		} else if (v != null && !isVerticalScrollBarVisible()) {
			// without a scroll bar the pane is as tall as what it shows (a text box grows as it is typed in)
			r = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), v.getBounds(false).getHeight());
		}
		if (applyTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r
				.getHeight()));
		layoutView();
	}

	public void translateMember(double dx, double dy) {
		if (isLocked())
			return;
		Rectangle2D r = getBounds(false);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(),
				r.getHeight()));
	}

	/** The member follows the pane's bounds however they are set (a move, an Undo). */
	public void setValue(String key, Object value) {
		super.setValue(key, value);
		// Null bounds skip the layout, and getBounds() then falls back to the member's bounds.
		if (BOUNDS_KEY.equals(key) && value != null)
			layoutView();
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		Rectangle2D r = getBounds(false);
		VisualMember v = getView();
		Graphics2D g2 = (Graphics2D) g.create();
		// Clipping a copy keeps the member's overflow out and leaves the caller's clip and
		// transform untouched.
		g2.clip(r);
		if (v instanceof VisualTextBox && ((VisualTextBox) v).isBackgroundFillActive()) {
			g2.setColor(((VisualTextBox) v).getBackgroundFill());
			g2.fill(r);
		}
		if (v != null) {
			g2.translate(0, -viewY);
			v.paint(g2, false);
			g2.translate(0, viewY);
		}
		if (isVerticalScrollBarVisible()) {
			Rectangle2D bar = new Rectangle2D.Double(r.getMaxX() - SCROLLBAR_WIDTH, r.getY(),
					SCROLLBAR_WIDTH, r.getHeight());
			g2.setColor(new Color(230, 230, 230));
			g2.fill(bar);
			double vh = v == null ? r.getHeight() : Math.max(r.getHeight(), v.getBounds(false)
					.getHeight());
			// The thumb is scaled to the share of the member in view. vh is at least the pane's
			// height, so the thumb never outgrows the bar: a member 300 tall in a pane 100 tall
			// gives a thumb about 33 tall, and at the bottom the thumb's top sits at y + 66.7.
			double thumbH = r.getHeight() * r.getHeight() / vh;
			double thumbY = r.getY() + viewY * r.getHeight() / vh;
			g2.setColor(new Color(160, 160, 160));
			g2.fill(new RoundRectangle2D.Double(bar.getX() + 2, thumbY + 2,
					SCROLLBAR_WIDTH - 4, Math.max(4, thumbH - 4), 6, 6));
		}
		g2.dispose();
	}

	/** The member is painted by <code>paintMember()</code>, inside the pane. */
	protected void paintChildren(Graphics2D g) {
	}

	/**
	 * Text is written as an HTML div as big as the pane, scrolling if its bar is shown; other
	 * members as an image.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d) throws IOException {
		VisualMember v = getView();
		// Only HTML text with no transform, filter or shadow can be written as a div. Anything
		// else goes to the member's own export.
		if (v instanceof VisualTextBox && ((VisualTextBox) v).isHTMLText()
				&& getTransform().isIdentity() && getImageFilter() == null && !isShadowActive()) {
			Rectangle2D r = getBounds(false);
			VisualCanvas c = getCanvas();
			// The height is written as a share of the canvas, or of d when the pane is on no
			// canvas: 150 in 600 gives 25%.
			double ch = c == null ? d.height : c.getHeight();
			String extra = " height:"
					+ com.t4l.html.HTMLUtils.formatDouble(100 * r.getHeight() / ch) + "%; overflow:"
					+ (isVerticalScrollBarVisible() ? "auto" : "hidden") + ";";
			((VisualTextBox) v).exportHTMLText(writer, offset, rm, style, d, r, extra);
		} else {
			super.exportHTML(writer, offset, rm, style, d);
		}
	}

	public void assign(Object o) {
		if (!(o instanceof VisualScrollPane))
			throw new IllegalArgumentException(
					"Was expecting a VisualScrollPane, instead received a "
							+ o.getClass().getName());
		assignMember((VisualScrollPane) o, true);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
