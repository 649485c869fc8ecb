package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.UIManager;

/**
 * Static helpers for shapes, images, colors and Swing components.
 */
public class MiscAWT {

	// ////////////////////////////////////////////////////////////////////
	// Bounds

	/**
	 * The union of the bounds of the objects, rounded out to whole pixels, so an
	 * image painted with <code>paint(objs, ...)</code> covers it exactly.
	 */
	public static Rectangle2D getBounds(Object[] objs) {
		return getBounds(objs, true);
	}

	/**
	 * The union of the bounds of the objects: a HasBounds gives its bounds, a
	 * Paintable the rectangle (0,0,width,height), a Shape its bounds; other
	 * objects are skipped.
	 * 
	 * @param roundOut
	 *          true to round the result out to whole pixels.
	 * @return the bounds, or null if no object has bounds.
	 */
	public static Rectangle2D getBounds(Object[] objs, boolean roundOut) {
		Rectangle2D r = null;
		for (int a = 0; objs != null && a < objs.length; a++) {
			Rectangle2D b = getObjectBounds(objs[a]);
			if (b == null)
				continue;
			if (r == null)
				r = (Rectangle2D) b.clone();
			else
				r.add(b);
		}
		if (r != null && roundOut)
			return round(r, true);
		return r;
	}

	/**
	 * Returns null for objects that have no bounds.
	 */
	private static Rectangle2D getObjectBounds(Object obj) {
		if (obj instanceof HasBounds)
			return ((HasBounds) obj).getBounds();
		if (obj instanceof Paintable)
			return new Rectangle(0, 0, ((Paintable) obj).getWidth(), ((Paintable) obj).getHeight());
		if (obj instanceof Shape)
			return ((Shape) obj).getBounds2D();
		return null;
	}

	/**
	 * The bounds of a shape after an optional transform, with the area an
	 * optional stroke adds when the outline is drawn.
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform t, Stroke stroke) {
		if (s == null)
			return null;
		if (t != null)
			s = t.createTransformedShape(s);
		if (stroke != null) {
			Rectangle2D r = s.getBounds2D();
			// The stroke can reach past the shape, so both bounds are joined.
			r.add(stroke.createStrokedShape(s).getBounds2D());
			return r;
		}
		return s.getBounds2D();
	}

	/**
	 * Rounds a rectangle to whole pixels.
	 * 
	 * @param outward
	 *          true to return the smallest whole-pixel rectangle that contains
	 *          it; false to round each edge to the nearest pixel.
	 */
	public static Rectangle round(Rectangle2D r, boolean outward) {
		int x1, y1, x2, y2;
		if (outward) {
			x1 = (int) Math.floor(r.getMinX());
			y1 = (int) Math.floor(r.getMinY());
			x2 = (int) Math.ceil(r.getMaxX());
			y2 = (int) Math.ceil(r.getMaxY());
		} else {
			x1 = (int) Math.round(r.getMinX());
			y1 = (int) Math.round(r.getMinY());
			x2 = (int) Math.round(r.getMaxX());
			y2 = (int) Math.round(r.getMaxY());
		}
		// Outward, (0.4, 0.6, 2, 2) gives (0, 0, 3, 3); to nearest it gives (0, 1, 2, 2).
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Moves a shape. Rectangles and other rectangular shapes keep their class;
	 * other shapes are returned as a transformed path.
	 */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s instanceof RectangularShape) {
			// Cloned, so the shape passed in is not moved.
			RectangularShape r = (RectangularShape) ((RectangularShape) s).clone();
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
			return r;
		}
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(s);
	}

	// ////////////////////////////////////////////////////////////////////
	// Painting

	/**
	 * Paints objects into a new ARGB image as large as their combined bounds
	 * (<code>getBounds(objs)</code>).
	 * 
	 * @see #paint(Object[], Color, boolean, boolean, boolean, boolean)
	 */
	public static BufferedImage paint(Object[] objs, Color background, boolean useUpperLeft, boolean opaque,
			boolean antialias) {
		return paint(objs, background, useUpperLeft, opaque, antialias, false);
	}

	/**
	 * Paints Paintable objects into a new image.
	 * 
	 * @param background
	 *          the color the image is filled with first, or null for transparent.
	 * @param useUpperLeft
	 *          true to paint each object at the upper-left corner of the image;
	 *          false to paint each one at its place within the combined bounds.
	 * @param opaque
	 *          true for an RGB image without alpha (white where no background is
	 *          given).
	 * @param antialias
	 *          true for antialiased shapes and text.
	 * @param exact
	 *          true to size the image to the exact bounds
	 *          (<code>getBounds(objs, false)</code>), with its origin at their
	 *          upper-left corner; false to use the bounds rounded out to whole
	 *          pixels.
	 * @return the image, or null if no object has bounds.
	 */
	public static BufferedImage paint(Object[] objs, Color background, boolean useUpperLeft, boolean opaque,
			boolean antialias, boolean exact) {
		Rectangle2D r = getBounds(objs, !exact);
		if (r == null)
			return null;
		// The small margin keeps a width like 10.0000001 from becoming 11 pixels; the size is
		// never under 1 pixel.
		int w = Math.max(1, (int) Math.ceil(r.getWidth() - 0.0001));
		int h = Math.max(1, (int) Math.ceil(r.getHeight() - 0.0001));
		BufferedImage bi = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// An opaque image has no clear pixels to leave, so it starts white.
		if (background == null && opaque)
			background = Color.white;
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, w, h);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		if (antialias) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		AffineTransform base = g.getTransform();
		for (int a = 0; a < objs.length; a++) {
			Object obj = objs[a];
			// Reset for each object, so one object's translation does not shift the next.
			g.setTransform(base);
			if (obj instanceof Paintable) {
				if (useUpperLeft) {
					((Paintable) obj).paint(g, true);
				} else if (obj instanceof HasBounds) {
					// Shifted so the upper-left corner of the combined bounds lands at the image
					// origin.
					g.translate(-r.getX(), -r.getY());
					((Paintable) obj).paint(g, false);
				} else {
					g.translate(-r.getX(), -r.getY());
					((Paintable) obj).paint(g, true);
				}
			} else if (obj instanceof Shape) {
				if (!useUpperLeft)
					g.translate(-r.getX(), -r.getY());
				// Plain shapes are filled black.
				g.setColor(Color.black);
				g.fill((Shape) obj);
			}
		}
		g.dispose();
		return bi;
	}

	/** Draws a focus ring along a shape, in the look and feel's focus color. */
	public static void paintFocus(Graphics2D g, Shape shape) {
		Color focus = UIManager.getColor("Focus.color");
		if (focus == null)
			focus = SystemColor.textHighlight;
		Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Stroke oldStroke = g.getStroke();
		java.awt.Paint oldPaint = g.getPaint();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// a soft ring: wide and faint outside, narrow and strong inside
		float[] widths = new float[] { 4f, 3f, 2f };
		int[] alphas = new int[] { 60, 110, 200 };
		for (int a = 0; a < widths.length; a++) {
			g.setStroke(new BasicStroke(widths[a]));
			g.setColor(new Color(focus.getRed(), focus.getGreen(), focus.getBlue(), alphas[a]));
			g.draw(shape);
		}
		g.setStroke(oldStroke);
		g.setPaint(oldPaint);
		// Only a hint that was set is put back; the paint and stroke are always restored.
		if (oldAA != null)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
	}

	// ////////////////////////////////////////////////////////////////////
	// Images

	/** A left-to-right mirror image. */
	public static BufferedImage flipHorizontal(BufferedImage bi) {
		// Maps x to width - x, keeping the image in place.
		return transform(bi, new AffineTransform(-1, 0, 0, 1, bi.getWidth(), 0));
	}

	/** A top-to-bottom mirror image. */
	public static BufferedImage flipVertical(BufferedImage bi) {
		return transform(bi, new AffineTransform(1, 0, 0, -1, 0, bi.getHeight()));
	}

	private static BufferedImage transform(BufferedImage bi, AffineTransform t) {
		// TYPE_CUSTOM cannot be passed to the constructor, so such images become ARGB.
		int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType();
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, t, null);
		g.dispose();
		return out;
	}

	/**
	 * Writes the pixels of an image to a file: width, height, then every pixel as
	 * an ARGB int, row by row.
	 */
	public static void cache(BufferedImage bi, File file) throws IOException {
		int w = bi.getWidth();
		int h = bi.getHeight();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 65536));
		try {
			// The layout is two ints then w*h ints, 8 + 4*w*h bytes; 100x50 gives 20008.
			out.writeInt(w);
			out.writeInt(h);
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++)
					out.writeInt(row[x]);
			}
		} finally {
			// Closed even when writing fails.
			out.close();
		}
	}

	/**
	 * Reads pixels written by <code>cache</code> back into an image of the same
	 * size.
	 * 
	 * @param row
	 *          a scratch array of at least the image's width, or null.
	 * @throws IOException
	 *           if the file cannot be read or holds another size.
	 */
	public static void uncache(BufferedImage bi, File file, int[] row) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
		try {
			int w = in.readInt();
			int h = in.readInt();
			// A size mismatch fails before any pixel is changed.
			if (w != bi.getWidth() || h != bi.getHeight())
				throw new IOException("The cache file " + file + " holds a " + w + "x" + h + " image, not "
						+ bi.getWidth() + "x" + bi.getHeight() + ".");
			if (row == null || row.length < w)
				row = new int[w];
			// For int ARGB images the rows go straight into the pixel array at y*w instead of
			// through setRGB.
			boolean direct = bi.getType() == BufferedImage.TYPE_INT_ARGB
					&& bi.getRaster().getDataBuffer() instanceof DataBufferInt;
			int[] data = direct ? ((DataBufferInt) bi.getRaster().getDataBuffer()).getData() : null;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++)
					row[x] = in.readInt();
				if (direct)
					System.arraycopy(row, 0, data, y * w, w);
				else
					bi.setRGB(0, y, w, 1, row, 0, w);
			}
		} finally {
			in.close();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Colors

	/** The color halfway between two colors. */
	public static Color getColor(Color c1, Color c2) {
		// Integer halves round down: 255 and 0 give 127.
		return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2,
				(c1.getBlue() + c2.getBlue()) / 2, (c1.getAlpha() + c2.getAlpha()) / 2);
	}

	/** The panel background, a little darker: for tinted areas of dialogs. */
	public static Color getDarkenedBackgroundColor() {
		Color c = UIManager.getColor("Panel.background");
		if (c == null)
			c = SystemColor.control;
		// Each channel is scaled to 90%: 238 becomes 214.
		float f = 0.9f;
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
	}

	/**
	 * Gives a component and the panels, tool bars, labels, check boxes, radio
	 * buttons and sliders inside it the background color.
	 */
	public static void tintPanel(JComponent c, Color color) {
		c.setBackground(color);
		if (c instanceof JScrollPane) {
			// The viewport paints behind the view, so it gets the color too.
			JViewport v = ((JScrollPane) c).getViewport();
			if (v != null)
				v.setBackground(color);
		}
		Component[] children = c.getComponents();
		for (int a = 0; a < children.length; a++) {
			Component child = children[a];
			// Containers are tinted through; buttons, text fields and other components keep their
			// own background.
			if (child instanceof JPanel || child instanceof JToolBar || child instanceof JScrollPane
					|| child instanceof JViewport) {
				tintPanel((JComponent) child, color);
			} else if (child instanceof JLabel || child instanceof JCheckBox || child instanceof JRadioButton
					|| child instanceof JSlider) {
				child.setBackground(color);
			}
		}
	}

	/** Tints the page of each tab. */
	public static void tintTabs(JTabbedPane tabs) {
		Color color = getDarkenedBackgroundColor();
		for (int a = 0; a < tabs.getTabCount(); a++) {
			Component c = tabs.getComponentAt(a);
			if (c instanceof JComponent)
				tintPanel((JComponent) c, color);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Components

	/** Gives all the components the width and height of the largest one. */
	public static void equalizeButtons(JComponent[] c) {
		int w = 0;
		int h = 0;
		for (int a = 0; a < c.length; a++) {
			if (c[a] == null)
				continue;
			// Cleared first, so sizes set by an earlier call do not keep the largest size from
			// shrinking.
			c[a].setPreferredSize(null);
			Dimension d = c[a].getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (int a = 0; a < c.length; a++) {
			if (c[a] == null)
				continue;
			Dimension d = new Dimension(w, h);
			c[a].setPreferredSize(d);
			// The minimum is set too, so layouts do not shrink one button below the others.
			c[a].setMinimumSize(d);
		}
	}

	/**
	 * Changes the font size of a component.
	 * 
	 * @param recursive
	 *          true to change the components inside it too.
	 */
	public static void setFontSize(Component c, float size, boolean recursive) {
		Font f = c.getFont();
		if (f != null)
			c.setFont(f.deriveFont(size));
		// Children are visited even when this component has no font.
		if (recursive && c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int a = 0; a < children.length; a++)
				setFontSize(children[a], size, true);
		}
	}

	/** Enables or disables the items of a menu (and its submenus) that use the action. */
	public static void setEnabled(JMenu menu, Action action, boolean b) {
		for (int a = 0; a < menu.getItemCount(); a++) {
			JMenuItem item = menu.getItem(a);
			// Separators give null.
			if (item == null)
				continue;
			if (item.getAction() == action)
				item.setEnabled(b);
			if (item instanceof JMenu)
				setEnabled((JMenu) item, action, b);
		}
	}

	/** Adds the listener to every item of a menu and its submenus. */
	public static void addActionListener(JMenu menu, ActionListener l) {
		for (int a = 0; a < menu.getItemCount(); a++) {
			JMenuItem item = menu.getItem(a);
			if (item == null)
				continue;
			// A submenu passes the listener to its items, not to itself.
			if (item instanceof JMenu)
				addActionListener((JMenu) item, l);
			else
				((AbstractButton) item).addActionListener(l);
		}
	}
}
