package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.Repaintable;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Anything placed on a page: an image, a text box, a shape, a group...
 * <P>
 * A member has bounds, an affine transform (applied around the bounds' origin of the page),
 * an optional clipping shape (in untransformed coordinates), an opacity, a shadow, a list of
 * image filters, a visibility flag, alt text and audio (as values).
 * <P>
 * Mouse modes: mode 0 is the normal state, 1 is rollover and 2 is pressed. Values set while in
 * modes 1 or 2 are kept in per-mode tables, except the "sacred" properties (geometry, name,
 * lock, links...), which every mode shares.
 */
public abstract class VisualMember extends VisualComponent implements HasTransparency,
		HTMLExporter {
	private static final long serialVersionUID = 1L;

	/** When true, every member accepts any child; otherwise each subclass decides. */
	public static boolean ALWAYS_ACCEPT_CHILDREN = false;

	/** Describes the member being dragged (e.g. its "name") between views of the program. */
	public static Hashtable DRAG_HASHTABLE = new Hashtable();

	public static final int MODE_NORMAL = 0, MODE_ROLLOVER = 1, MODE_PRESSED = 2;

	public static final String TRANSFORM_KEY = "transform";
	public static final String CLIPPING_KEY = "clipping shape";
	public static final String ALPHA_KEY = "alpha";
	public static final String VISIBLE_KEY = "visible";
	public static final String SHADOW_KEY = "shadow";
	public static final String FILTER_KEY = "filter";
	public static final String MODES_KEY = "modes";
	public static final String SUPPORTS_PREVIEW_KEY = "supports preview";
	public static final String REPAINTABLE_KEY = "repaintable";

	/** The current mouse mode. */
	protected transient int mode = 0;

	/** The keys under which the paths of cached image files are kept. */
	static final String[] CACHE_PATH_KEYS = { "cached image path", "RESAMPLED CACHED IMAGE PATH" };

	static boolean isCachePathKey(String key) {
		for (int i = 0; i < CACHE_PATH_KEYS.length; i++)
			if (CACHE_PATH_KEYS[i].equals(key))
				return true;
		return false;
	}

	/**
	 * The value of a key. The path of a cache file is kept as a transient value (it is only
	 * good for this run), which this returns for those keys.
	 */
	public Object getValue(String key) {
		// A cache path set for this run takes precedence over any stored value under the same key.
		if (isCachePathKey(key)) {
			Object t = getTransientValue(key);
			if (t != null)
				return t;
		}
		// In modes 1 and 2 a non-sacred key is read from that mode's table. A key missing there
		// falls back to the normal (mode 0) value.
		if (mode != 0 && key != null && !isSacred(key)) {
			Hashtable t = getModeTable(mode, false);
			if (t != null && t.containsKey(key))
				return t.get(key);
		}
		return super.getValue(key);
	}

	/** Writes the member; the paths of cache files are not written. */
	public void outputXML(java.io.PrintStream out, String indent, ResourceManager rm) {
		// Cache paths are removed before writing and put back in finally, so they are restored
		// even if writing throws.
		Object[] paths = new Object[CACHE_PATH_KEYS.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = super.getValue(CACHE_PATH_KEYS[i]);
			if (paths[i] != null)
				super.setValue(CACHE_PATH_KEYS[i], null, true);
		}
		try {
			super.outputXML(out, indent, rm);
		} finally {
			for (int i = 0; i < paths.length; i++)
				if (paths[i] != null)
					super.setValue(CACHE_PATH_KEYS[i], paths[i], true);
		}
	}

	/** The per-mode value tables, keyed by <code>new Integer(mode)</code>; may be null. */
	protected Hashtable hashTables;

	/** Keys that are never stored per mode. */
	protected transient Set sacredProperties;

	/** True while the data held in memory differs from what was last cached to disk. */
	protected transient boolean needsToCache = true;

	/** Identities of the images last written by <code>cache(BufferedImage,String)</code>. */
	private transient Hashtable lastCachedImages;

	private transient BufferedImage shadowImage;

	protected VisualMember() {
		super();
	}

	// ---------------------------------------------------------------
	// Modes
	// ---------------------------------------------------------------

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** The keys shared by every mode. */
	protected Set buildSacredProperties() {
		Set s = new HashSet();
		s.add(ID_KEY);
		s.add("name");
		s.add(LOCKED_KEY);
		s.add(LINK_KEY);
		s.add(LINK_TYPE_KEY);
		s.add(TRANSFORM_KEY);
		s.add(CLIPPING_KEY);
		s.add(MODES_KEY);
		s.add(VISIBLE_KEY);
		s.add("bounds");
		s.add("path");
		s.add("cropping bounds");
		s.add("audio");
		s.add("html.alttag");
		s.add("document root");
		return s;
	}

	private boolean isSacred(String key) {
		if (sacredProperties == null)
			sacredProperties = buildSacredProperties();
		return sacredProperties.contains(key);
	}

	/** The value table of a mode other than 0, created if asked. */
	protected Hashtable getModeTable(int mode, boolean create) {
		// The tables are taken lazily from the MODES_KEY value, e.g. after loading.
		if (hashTables == null) {
			Object o = super.getValue(MODES_KEY);
			if (o instanceof Hashtable)
				hashTables = (Hashtable) o;
		}
		if (hashTables == null) {
			if (!create)
				return null;
			hashTables = new Hashtable();
		}
		Integer i = new Integer(mode);
		Object obj = hashTables.get(i);
		// A table still in XML form is converted once and stored back, so later lookups get a
		// Hashtable.
		if (obj instanceof XMLShell) {
			obj = ((XMLShell) obj).getTable();
			hashTables.put(i, obj);
		}
		if (obj == null && create) {
			obj = new Hashtable();
			hashTables.put(i, obj);
		}
		return (Hashtable) obj;
	}

	public void setValue(String key, Object value) {
		if (mode == 0 || key == null || isSacred(key)) {
			super.setValue(key, value);
			return;
		}
		Hashtable t = getModeTable(mode, true);
		Object old = t.get(key);
		// Removing the key makes this mode fall back to the normal value again.
		if (value == null)
			t.remove(key);
		else
			t.put(key, value);
		// The tables are stored again under MODES_KEY so they are saved with the member. The
		// change is reported with the mode's old value.
		super.setValue(MODES_KEY, hashTables);
		firePropertyChanged(key, old, value);
	}

	/** A member that takes no children accepts one only while ALWAYS_ACCEPT_CHILDREN is set. */
	public boolean canAcceptChild(TreeNode n) {
		return ALWAYS_ACCEPT_CHILDREN || super.canAcceptChild(n);
	}

	// ---------------------------------------------------------------
	// Geometry
	// ---------------------------------------------------------------

	/** The untransformed bounds (false) or the bounds on the page (true). */
	public abstract Rectangle2D getBounds(boolean applyTransform);

	public Rectangle2D getBounds() {
		return getBounds(true);
	}

	/** Sets the untransformed bounds; ignored when locked. */
	public abstract void setBounds(Rectangle2D r);

	/**
	 * A copy of a rectangle stored under the key (a shape read back from XML gives its
	 * bounds), or null.
	 */
	protected Rectangle2D getRectangleValue(String key) {
		Object o = getValue(key);
		if (o instanceof Rectangle2D)
			return (Rectangle2D) ((Rectangle2D) o).clone();
		if (o instanceof Shape)
			return ((Shape) o).getBounds2D();
		return null;
	}

	/** The shape hit testing and outlines use, untransformed. */
	public Shape getMemberOutline() {
		return getBounds(false);
	}

	/** The outline on the page, with the transform and clipping applied. */
	public Shape getOutline() {
		Shape s = getMemberOutline();
		Shape clip = getClipping();
		if (clip != null) {
			java.awt.geom.Area a = new java.awt.geom.Area(s);
			a.intersect(new java.awt.geom.Area(clip));
			s = a;
		}
		return getTransform().createTransformedShape(s);
	}

	/** True if the outline on the page is an axis-aligned rectangle. */
	public boolean hasRectangularBounds() {
		if (getClipping() != null && !(getClipping() instanceof Rectangle2D))
			return false;
		if (!(getMemberOutline() instanceof Rectangle2D))
			return false;
		AffineTransform t = getTransform();
		// Scaling and translation keep the outline rectangular. Any nonzero shear term, including
		// one from a rotation, returns false.
		return t.getShearX() == 0 && t.getShearY() == 0;
	}

	/** @return true if the page point lies on this member. */
	public boolean contains(double x, double y) {
		return getOutline().contains(x, y);
	}

	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null)
			return new AffineTransform();
		// A copy is returned, so callers may change it freely.
		return new AffineTransform(t);
	}

	/** Sets the transform from untransformed to page coordinates; ignored when locked. */
	public void setTransform(AffineTransform t) {
		if (isLocked())
			return;
		// The identity is stored as null, so an untransformed member keeps no transform entry.
		if (t == null || t.isIdentity())
			setValue(TRANSFORM_KEY, null);
		else
			setValue(TRANSFORM_KEY, new AffineTransform(t));
		invalidateShadow();
	}

	/** Prepends a transform (in page coordinates) to this member's transform. */
	public void transform(AffineTransform t) {
		if (isLocked())
			return;
		// The result is t after the current transform. Example: current translate(10,0) and t
		// scale(2) take point (0,0) to (10,0) and then to (20,0).
		AffineTransform n = new AffineTransform(t);
		n.concatenate(getTransform());
		setTransform(n);
	}

	/** Resets the transform to the identity. */
	public void removeTransform() {
		setTransform(null);
	}

	public AffineTransform getInverseTransform() {
		try {
			return getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// A non-invertible transform (e.g. a zero scale) gives the identity.
			return new AffineTransform();
		}
	}

	/**
	 * Moves the member on the page. An untransformed member moves its bounds; a transformed one
	 * gets the translation prepended to its transform. Locked members do not move.
	 */
	public void translate(double dx, double dy) {
		if (isLocked())
			return;
		AffineTransform t = getTransform();
		// An untransformed member moves its bounds, so it stays untransformed.
		if (t.isIdentity()) {
			translateMember(dx, dy);
		} else {
			AffineTransform n = AffineTransform.getTranslateInstance(dx, dy);
			n.concatenate(t);
			setTransform(n);
		}
	}

	/** Moves the untransformed bounds (and children). */
	public void translateMember(double dx, double dy) {
		if (isLocked())
			return;
		Rectangle2D r = getBounds(false);
		setBounds(new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r
				.getHeight()));
	}

	/** The clipping shape, in untransformed coordinates, or null. */
	public Shape getClipping() {
		return (Shape) getValue(CLIPPING_KEY);
	}

	public void setClipping(Shape s) {
		setClipping(s, true);
	}

	/**
	 * @param fireChange false to change the clipping without telling listeners (for temporary
	 *        changes while painting).
	 */
	public void setClipping(Shape s, boolean fireChange) {
		if (isLocked())
			return;
		if (fireChange)
			setValue(CLIPPING_KEY, s);
		else
			setValue(CLIPPING_KEY, s, true);
		invalidateShadow();
	}

	// ---------------------------------------------------------------
	// Appearance
	// ---------------------------------------------------------------

	public float getAlpha() {
		Number n = (Number) getValue(ALPHA_KEY);
		if (n == null)
			return 1;
		return n.floatValue();
	}

	public void setAlpha(float alpha) {
		if (isLocked())
			return;
		// Clamped to 0..1. Full opacity is stored as null.
		if (alpha < 0)
			alpha = 0;
		if (alpha > 1)
			alpha = 1;
		setValue(ALPHA_KEY, alpha >= 1 ? null : new Float(alpha));
	}

	public boolean isVisible() {
		Boolean b = (Boolean) getValue(VISIBLE_KEY);
		return b == null || b.booleanValue();
	}

	public void setVisible(boolean b) {
		setValue(VISIBLE_KEY, b ? null : Boolean.FALSE);
	}

	public boolean isShadowActive() {
		Boolean b = (Boolean) getValue(SHADOW_KEY);
		return b != null && b.booleanValue();
	}

	public void setShadowActive(boolean b) {
		if (isLocked())
			return;
		setValue(SHADOW_KEY, b ? Boolean.TRUE : null);
		invalidateShadow();
	}

	/** Drops the rendered shadow, so it is drawn again from the current contents. */
	public void invalidateShadow() {
		shadowImage = null;
	}

	/** Marks the rendering of this member (shadow, filtered copies) as out of date. */
	public void setDirty(boolean dirty) {
		if (dirty) {
			invalidateShadow();
			needsToCache = true;
		}
	}

	public ImageFilter[] getImageFilter() {
		Object o = getValue(FILTER_KEY);
		if (o instanceof Object[] && !(o instanceof ImageFilter[])) {
			// read back from XML as a plain array
			Object[] a = (Object[]) o;
			ImageFilter[] f = new ImageFilter[a.length];
			System.arraycopy(a, 0, f, 0, a.length);
			o = f;
		}
		if (o instanceof ImageFilter)
			return new ImageFilter[] { (ImageFilter) o };
		if (o instanceof Vector)
			return (ImageFilter[]) ((Vector) o).toArray(new ImageFilter[((Vector) o).size()]);
		// An empty array counts as no filters.
		ImageFilter[] f = (ImageFilter[]) o;
		if (f == null || f.length == 0)
			return null;
		return f;
	}

	/** Sets the filters of the current mode; null or empty removes them. */
	public void setImageFilter(ImageFilter[] f) {
		if (f != null && f.length == 0)
			f = null;
		setValue(FILTER_KEY, f);
		invalidateShadow();
	}

	/**
	 * Runs the image filters of the current mode over the image.
	 * 
	 * @return the filtered image (the same object: filters work in place).
	 */
	public BufferedImage filterMember(BufferedImage bi) {
		ImageFilter[] f = getImageFilter();
		if (f == null)
			return bi;
		for (int i = 0; i < f.length; i++) {
			if (f[i] != null)
				f[i].filter(bi);
		}
		return bi;
	}

	public boolean supportsPreview() {
		Boolean b = (Boolean) getTransientValue(SUPPORTS_PREVIEW_KEY);
		// Previews are supported unless set otherwise.
		return b == null || b.booleanValue();
	}

	public void setSupportsPreview(boolean b) {
		setTransientValue(SUPPORTS_PREVIEW_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * The object a view registered (on this member, its page or an ancestor) to repaint
	 * members, or null.
	 */
	public Repaintable getRepaintable() {
		// The nearest node that registered one wins, starting with this member.
		for (TreeNode n = this; n != null; n = n.getParent()) {
			if (n instanceof VectorSelectableNode) {
				Object o = ((VectorSelectableNode) n).getTransientValue(REPAINTABLE_KEY);
				if (o instanceof Repaintable)
					return (Repaintable) o;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------

	/**
	 * Paints the untransformed contents of this member into its untransformed bounds.
	 * 
	 * @param destOver true if the graphics already hold what lies above this member (painting
	 *        back to front is then needed).
	 */
	public abstract void paintMember(Graphics2D g, boolean destOver);

	public void paint(Graphics2D g, boolean useUpperLeft) {
		paint(g, useUpperLeft, true);
	}

	/**
	 * Paints this member.
	 * 
	 * @param useUpperLeft true to put the top left of the page bounds at 0,0.
	 * @param withEffects false to paint only the contents: no opacity, shadow or filters.
	 */
	public void paint(Graphics2D g, boolean useUpperLeft, boolean withEffects) {
		if (!isVisible())
			return;
		// Work on a copy so the translation, composite and clip do not leak into the caller's
		// graphics. It is disposed in finally, also on the early return below.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (useUpperLeft) {
				Rectangle2D b = getBounds(true);
				g2.translate(-b.getX(), -b.getY());
			}
			ImageFilter[] filters = withEffects ? getImageFilter() : null;
			boolean shadow = withEffects && isShadowActive();
			float alpha = withEffects ? getAlpha() : 1;
			// A fully transparent member paints nothing.
			if (alpha <= 0)
				return;
			if (filters == null && !shadow) {
				if (alpha < 1) {
					Composite c = g2.getComposite();
					// The opacity multiplies the one already in effect, e.g. a member at 0.5
					// inside a group at 0.5 paints at 0.25.
					if (c instanceof AlphaComposite)
						alpha *= ((AlphaComposite) c).getAlpha();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				}
				paintPlain(g2);
			} else {
				// Filters and shadows need the member's pixels, so it is rendered into an image
				// first. Opacity is then applied when that image is drawn.
				paintThroughBuffer(g2, filters, shadow, alpha);
			}
		} finally {
			g2.dispose();
		}
	}

	/** Paints the contents with the transform and clipping applied. */
	protected void paintPlain(Graphics2D g) {
		g.transform(getTransform());
		Shape clip = getClipping();
		if (clip != null)
			g.clip(clip);
		paintMember(g, false);
		// Children are drawn after the contents, in this member's transform and clip.
		paintChildren(g);
	}

	/** Paints the children (members inside this one), if any. */
	protected void paintChildren(Graphics2D g) {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object c = getChildAt(i);
			if (c instanceof VisualMember)
				((VisualMember) c).paint(g, false);
		}
	}

	/** The offset of a shadow from the member, in pixels. */
	protected static final int SHADOW_OFFSET = 5;

	/**
	 * Renders the member into an image the size of its page bounds, filters it, then draws its
	 * shadow and itself.
	 */
	private void paintThroughBuffer(Graphics2D g, ImageFilter[] filters, boolean shadow,
			float alpha) {
		// Page bounds are rounded outward to whole pixels. An empty or degenerate member paints
		// nothing.
		Rectangle r = getBounds(true).getBounds();
		if (r.width <= 0 || r.height <= 0)
			return;
		BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D big = bi.createGraphics();
		// The buffer renders with the target's hints.
		big.setRenderingHints(g.getRenderingHints());
		// The buffer's origin is the top left of the page bounds, since paintPlain draws in page
		// coordinates.
		big.translate(-r.x, -r.y);
		paintPlain(big);
		big.dispose();
		if (filters != null)
			bi = filterMember(bi);
		Composite c = g.getComposite();
		float base = (c instanceof AlphaComposite) ? ((AlphaComposite) c).getAlpha() : 1;
		if (shadow) {
			// The shadow is reused while the size matches. Content changes must call
			// invalidateShadow or an outdated shadow is drawn.
			if (shadowImage == null || shadowImage.getWidth() != bi.getWidth()
					|| shadowImage.getHeight() != bi.getHeight())
				shadowImage = createShadow(bi);
			// The shadow is drawn at half the member's opacity (times any opacity already in
			// effect) and offset by SHADOW_OFFSET.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, base * alpha
					* .5f));
			g.drawImage(shadowImage, r.x + SHADOW_OFFSET, r.y + SHADOW_OFFSET, null);
		}
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, base * alpha));
		g.drawImage(bi, r.x, r.y, null);
		// The caller's composite is restored after both drawings.
		g.setComposite(c);
	}

	/** A black copy of the image with its alpha. */
	private static BufferedImage createShadow(BufferedImage bi) {
		BufferedImage s = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = s.createGraphics();
		g.drawImage(bi, 0, 0, null);
		// SrcIn keeps the alpha just drawn and makes every pixel black.
		g.setComposite(AlphaComposite.SrcIn);
		g.setColor(Color.black);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		return s;
	}

	/**
	 * Draws part of an image into a rectangle.
	 * 
	 * @param src the part of the image to draw, in image pixels; null for all of it.
	 */
	protected void drawImage(Graphics2D g, Image bi, Rectangle2D dest, Rectangle src) {
		if (bi == null)
			return;
		int w = bi.getWidth(null), h = bi.getHeight(null);
		if (src == null)
			src = new Rectangle(0, 0, w, h);
		if (src.width <= 0 || src.height <= 0)
			return;
		AffineTransform old = g.getTransform();
		g.translate(dest.getX(), dest.getY());
		// Maps the source rectangle onto dest, e.g. src 100x50 into a 200x200 dest scales by 2 and
		// 4.
		g.scale(dest.getWidth() / src.width, dest.getHeight() / src.height);
		g.drawImage(bi, 0, 0, src.width, src.height, src.x, src.y, src.x + src.width, src.y
				+ src.height, null);
		g.setTransform(old);
	}

	// ---------------------------------------------------------------
	// Caching images to disk
	// ---------------------------------------------------------------

	/**
	 * Writes an image to a temporary cache file (unless this very image was written there
	 * already) and records the file's path under the given transient key.
	 */
	protected void cache(BufferedImage bi, String key) {
		if (bi == null)
			return;
		if (lastCachedImages == null)
			lastCachedImages = new Hashtable();
		Object path = getTransientValue(key);
		boolean original = "cached image path".equals(key);
		Object last = lastCachedImages.get(key);
		// the file already holds these pixels: this very image was written (or read) there, or
		// the original was loaded from it and has not changed since
		if (path != null && new File(path.toString()).exists()
				&& (original ? !needsToCache && (last == null || last == bi) : last == bi))
			return;
		try {
			File f = File.createTempFile("vmcache", ".cache");
			// Each write makes a new file, deleted when the program exits. Earlier files for the
			// key stay until then.
			f.deleteOnExit();
			writeCacheFile(bi, f);
			setTransientValue(key, f.getAbsolutePath(), true);
			// Images are compared by identity (==), not by pixels.
			lastCachedImages.put(key, bi);
			if (original)
				needsToCache = false;
		} catch (IOException e) {
			// Callers see a RuntimeException, not an IOException.
			throw new RuntimeException("The image could not be cached: " + e.getMessage());
		}
	}

	/**
	 * Reads back an image written by <code>cache(BufferedImage,String)</code>.
	 * 
	 * @param dest an image to read into if it has the right size, or null.
	 * @return the image, or null if nothing was cached under the key.
	 */
	protected BufferedImage uncache(BufferedImage dest, String key) throws IOException {
		Object path = getTransientValue(key);
		// Without a path for this run, a path stored as an ordinary value is used.
		if (path == null)
			path = getValue(key);
		if (path == null)
			return null;
		File f = new File(path.toString());
		BufferedImage bi = readCacheFile(f, dest);
		if (lastCachedImages == null)
			lastCachedImages = new Hashtable();
		// Recording the image read lets the next cache() of that same object skip writing.
		lastCachedImages.put(key, bi);
		return bi;
	}

	/** The first int of a cache file. */
	static final int CACHE_MAGIC = 0x564d4331;

	/** The cache format: a marker, width, height, then the ARGB pixels. */
	static void writeCacheFile(BufferedImage bi, File f) throws IOException {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] row = new int[w];
		// The file is 12 bytes of header plus 4 bytes per pixel, e.g. 100x50 gives 20012 bytes.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(f), 65536));
		try {
			out.writeInt(CACHE_MAGIC);
			out.writeInt(w);
			out.writeInt(h);
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++)
					out.writeInt(row[x]);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a cache file, or any image file (a cache path may name the image file a member was
	 * read from).
	 */
	static BufferedImage readCacheFile(File f, BufferedImage dest) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(f), 65536));
		try {
			// A file shorter than the header, or without the marker, is read as an ordinary image
			// file. It is returned as read and dest is not used.
			if (f.length() < 12 || in.readInt() != CACHE_MAGIC) {
				in.close();
				BufferedImage bi = ImageUtilities.getBufferedImage(f);
				if (bi == null)
					throw new IOException("The image \"" + f + "\" cannot be read.");
				return bi;
			}
			int w = in.readInt(), h = in.readInt();
			BufferedImage bi = dest;
			// dest is reused only if its size matches; otherwise a new ARGB image is made.
			if (bi == null || bi.getWidth() != w || bi.getHeight() != h)
				bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++)
					row[x] = in.readInt();
				bi.setRGB(0, y, w, 1, row, 0, w);
			}
			return bi;
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------
	// HTML
	// ---------------------------------------------------------------

	/**
	 * Writes this member as an image of itself: it is rendered at page resolution into a
	 * stand-in image that takes its place, name, ID, alt text and link.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d) throws IOException {
		// Page bounds are rounded outward. Invisible or empty members write nothing.
		Rectangle b = getBounds(true).getBounds();
		if (b.width <= 0 || b.height <= 0 || !isVisible())
			return;
		BufferedImage bi = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.addRenderingHints(qualityHints);
		g.translate(-b.x, -b.y);
		// Painted with effects (opacity, shadow, filters), so the image looks as the member does
		// on the page.
		paint(g, false);
		g.dispose();
		VisualImage vi = new VisualImage(bi);
		vi.setBounds(new Rectangle2D.Double(b.x, b.y, b.width, b.height));
		// The image keeps this member's ID, so references to the member by ID still find the
		// exported image.
		vi.setValue(ID_KEY, new Long(getID()));
		vi.setName(getName());
		Object alt = getValue(HTMLUtils.KEY_ALTTAG);
		if (alt != null)
			vi.setValue(HTMLUtils.KEY_ALTTAG, alt);
		Object link = getValue(LINK_KEY);
		if (link != null) {
			vi.setValue(LINK_KEY, link);
			vi.setValue(LINK_TYPE_KEY, getValue(LINK_TYPE_KEY));
		}
		// The stand-in is not a child, but sees the same page (and document) as this member,
		// also when its image resources are written later.
		vi.setParent((javax.swing.tree.MutableTreeNode) getParent());
		vi.exportHTML(writer, offset, rm, style, d);
	}

	// ---------------------------------------------------------------
	// Copying
	// ---------------------------------------------------------------

	/**
	 * Copies the values of another member to this one.
	 * 
	 * @param copyChildren true to also copy (clone) its children.
	 */
	public void assignMember(VisualMember m, boolean copyChildren) {
		// The source's lock is read first and applied last, so the copy ends with the source's
		// lock state.
		boolean wasLocked = m.isLocked();
		assignValues(m, false);
		if (m.hashTables != null) {
			// Each mode table is a new Hashtable, but the values in it are shared with the source.
			hashTables = new Hashtable();
			for (Enumeration e = m.hashTables.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				Object t = m.hashTables.get(k);
				if (t instanceof XMLShell)
					t = ((XMLShell) t).getTable();
				hashTables.put(k, new Hashtable((Hashtable) t));
			}
			super.setValue(MODES_KEY, hashTables, true);
		} else {
			hashTables = null;
		}
		mode = m.mode;
		if (copyChildren) {
			constructChildren();
			// The children are replaced by clones. Children that are not VisualMembers are
			// dropped.
			children.clear();
			for (int i = 0; i < m.getRealChildCount(); i++) {
				Object c = m.getChildAt(i);
				if (c instanceof VisualMember)
					children.add(((VisualMember) c).clone());
			}
		}
		setLocked(wasLocked);
	}

	/** Copies another member into this one, children included. */
	public void assign(Object o) {
		assignMember((VisualMember) o, true);
	}

	public abstract Object clone();

	/**
	 * Compares class, untransformed bounds, transform, opacity, lock, visibility, shadow, name and
	 * children in order. Mode tables, links, clipping and filters are not compared.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof VisualMember))
			return false;
		if (o == this)
			return true;
		if (!o.getClass().equals(getClass()))
			return false;
		VisualMember m = (VisualMember) o;
		if (!getBounds(false).equals(m.getBounds(false)))
			return false;
		if (!getTransform().equals(m.getTransform()))
			return false;
		if (getAlpha() != m.getAlpha() || isLocked() != m.isLocked()
				|| isVisible() != m.isVisible() || isShadowActive() != m.isShadowActive())
			return false;
		if (!equal(getName(), m.getName()))
			return false;
		if (getRealChildCount() != m.getRealChildCount())
			return false;
		for (int i = 0; i < getRealChildCount(); i++)
			if (!getChildAt(i).equals(m.getChildAt(i)))
				return false;
		return true;
	}

	static boolean equal(Object a, Object b) {
		if (a == null)
			return b == null;
		return a.equals(b);
	}

	public int hashCode() {
		return (int) getID();
	}

	// ---------------------------------------------------------------
	// XML and creation
	// ---------------------------------------------------------------

	/** Reads the values of this member, then its children (the "child" tags). */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		super.loadKeys(tag, resources);
		// Any mode tables from before are dropped and rebuilt from the loaded value.
		hashTables = null;
		Object o = super.getValue(MODES_KEY);
		if (o instanceof XMLShell)
			o = ((XMLShell) o).getTable();
		if (o instanceof Hashtable) {
			// keys may come back as strings
			Hashtable loaded = (Hashtable) o;
			hashTables = new Hashtable();
			for (Enumeration e = loaded.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				Object t = loaded.get(k);
				if (t instanceof XMLShell)
					t = ((XMLShell) t).getTable();
				// String keys are parsed, e.g. " 1 " gives 1. A non-numeric key throws
				// NumberFormatException.
				Integer i = (k instanceof Integer) ? (Integer) k : new Integer(Integer
						.parseInt(k.toString().trim()));
				hashTables.put(i, t);
			}
			super.setValue(MODES_KEY, hashTables, true);
		}
	}

	/** Loads the members in "child" tags of the tag into this member. */
	protected void loadChildren(XMLTag tag, Hashtable resources, Cancellable c) {
		Vector v = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().toLowerCase().equals("child")) {
				// Cancellation is checked before each child and ends loading with
				// UserCancelledException.
				if (c != null && c.isCancelled())
					throw new UserCancelledException();
				v.add(createVisualMember(child, resources, c));
			}
		}
		// Children are only set up when there is at least one.
		if (v.size() > 0) {
			constructChildren();
			addAll(v);
		}
	}

	/**
	 * Reads the members of one of the program's documents: a saved member (a snippet), or the
	 * members of a page (the first page of a site).
	 */
	static VisualMember[] readDocument(File f, ProgressMonitor monitor) throws IOException {
		com.t4l.xml.XMLZipReader reader = new com.t4l.xml.XMLZipReader(f, monitor, new String[] {
				"preview.png", "large_preview.png" }, false, monitor);
		reader.read();
		XMLTag document = reader.getMainTag().getTag("xml").getTag("document");
		VectorSelectableNode n = readDocument(document, reader.resourceMap, true, monitor);
		if (n instanceof VisualMember)
			return new VisualMember[] { (VisualMember) n };
		if (n == null)
			throw new IOException("The document \"" + f.getName() + "\" holds a \""
					+ document.getTag("type").getValue().trim() + "\", not members.");
		// A page group yields its first page; having no page gives no members.
		VisualCanvas c = n instanceof VisualCanvasGroup ? ((VisualCanvasGroup) n).getFirstCanvas()
				: (VisualCanvas) n;
		if (c == null)
			return new VisualMember[0];
		VisualMember[] m = c.getChildArray();
		// The members are taken off the page so they have no parent and can be added elsewhere.
		for (int i = 0; i < m.length; i++)
			c.remove(m[i]);
		return m;
	}

	/**
	 * Reads the <code>document</code> tag of a saved document: a page group ("chapter"), a page
	 * ("canvas") or a member; null for another type.
	 *
	 * @param printErrors report members that cannot be read and go on without them.
	 */
	public static VectorSelectableNode readDocument(XMLTag document, Hashtable resources,
			boolean printErrors, ProgressMonitor monitor) {
		String type = document.getTag("type").getValue().trim();
		if (type.equalsIgnoreCase("chapter"))
			return new VisualCanvasGroup(document, resources, null, printErrors, monitor);
		if (type.equalsIgnoreCase("canvas"))
			return new VisualCanvas(document, resources, printErrors, monitor);
		if (supportsXMLType(type))
			return createVisualMember(document, resources, monitor);
		return null;
	}

	/** The XML object types <code>createVisualMember(XMLTag,...)</code> reads. */
	static final String[] XML_TYPES = { "image", "textbox", "shape", "box", "scrollpane",
			"animation", "group", "fillablegroup", "textgroup" };

	public static boolean supportsXMLType(String type) {
		if (type == null)
			return false;
		type = type.toLowerCase();
		for (int i = 0; i < XML_TYPES.length; i++)
			if (XML_TYPES[i].equals(type))
				return true;
		return false;
	}

	/**
	 * Creates a member from its XML tag, as written by <code>outputXML</code>.
	 * 
	 * @param cancellable may be null.
	 */
	public static VisualMember createVisualMember(XMLTag tag, Hashtable resources,
			Cancellable cancellable) {
		XMLTag typeTag = tag.getTag("type");
		if (typeTag == null)
			throw new IllegalArgumentException(
					"The XML object provided didn't declare what object type it is.");
		String type = typeTag.getValue().trim().toLowerCase();
		if (cancellable instanceof ProgressMonitor) {
			ProgressMonitor pm = (ProgressMonitor) cancellable;
			if (!pm.isIndeterminate()) {
				int k = XMLTag.getOffsetFromRoot(tag);
				// Progress is only set while the tag's offset lies under the monitor's maximum.
				if (k < pm.getMaximum())
					pm.setProgress(k);
			}
		}
		if (type.equals("image"))
			return new VisualImage(tag, resources, cancellable);
		if (type.equals("textbox"))
			return new VisualTextBox(tag, resources, cancellable);
		if (type.equals("box"))
			return new VisualBox(tag, resources, cancellable);
		if (type.equals("shape"))
			return new VisualShape(tag, resources, cancellable);
		if (type.equals("scrollpane"))
			return new VisualScrollPane(tag, resources, cancellable);
		if (type.equals("animation"))
			return new VisualAnimation(tag, resources, cancellable);
		// A group's members are created first, recursively, and then handed to its constructor.
		if (type.equals("group") || type.equals("fillablegroup") || type.equals("textgroup")) {
			Vector kids = new Vector();
			for (int i = 0; i < tag.getTagCount(); i++) {
				XMLTag child = tag.getTag(i);
				if (child.getName().toLowerCase().equals("child"))
					kids.add(createVisualMember(child, resources, cancellable));
			}
			Object[] k = kids.toArray();
			if (type.equals("group"))
				return new VisualGroup(k, tag, resources);
			if (type.equals("fillablegroup"))
				return new VisualFillableGroup(k, tag, resources);
			return new VisualTextGroup(k, tag, resources);
		}
		throw new IllegalArgumentException("The XML object provided an unsupported type: \""
				+ type + "\".  I don't know how to interpret this object.");
	}

	/**
	 * Creates members from an object: a member (copied), an array of them, an image, a file or
	 * URL of an image or animation, or a string (a text box).
	 * 
	 * @param monitor may be null.
	 * @throws Exception if the object cannot be read.
	 */
	public static VisualMember[] createVisualMember(Object obj, ProgressMonitor monitor)
			throws Exception {
		if (obj == null)
			throw new NullPointerException("Cannot create a member from null.");
		if (obj instanceof VisualMember)
			return new VisualMember[] { (VisualMember) ((VisualMember) obj).clone() };
		if (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			Vector v = new Vector();
			for (int i = 0; i < array.length; i++) {
				VisualMember[] m = createVisualMember(array[i], monitor);
				for (int j = 0; j < m.length; j++)
					v.add(m[j]);
			}
			return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
		}
		if (obj instanceof BufferedImage)
			return new VisualMember[] { new VisualImage((BufferedImage) obj) };
		if (obj instanceof Image)
			return new VisualMember[] { new VisualImage(ImageUtilities
					.createBufferedImage((Image) obj)) };
		if (obj instanceof URL) {
			URL url = (URL) obj;
			if ("file".equals(url.getProtocol()))
				return createVisualMember(new File(java.net.URLDecoder.decode(url.getFile().replace("+", "%2B"),
						"UTF-8")), monitor);
			String name = url.getFile();
			int i = name.lastIndexOf('/');
			if (i >= 0)
				name = name.substring(i + 1);
			// A URL ending in "/" gets the file name "download".
			if (name.length() == 0)
				name = "download";
			// The unique temporary name is turned into a directory, so the download keeps its own
			// file name inside it.
			File dir = File.createTempFile("vmurl", "");
			dir.delete();
			dir.mkdirs();
			dir.deleteOnExit();
			File f = new File(dir, name);
			f.deleteOnExit();
			InputStream in = url.openStream();
			try {
				OutputStream out = new FileOutputStream(f);
				try {
					byte[] b = new byte[8192];
					int k;
					while ((k = in.read(b)) != -1) {
						// Cancellation is checked between 8 KB blocks. A partial file is left
						// until exit.
						if (monitor != null && monitor.isCancelled())
							throw new UserCancelledException();
						out.write(b, 0, k);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return createVisualMember(f, monitor);
		}
		if (obj instanceof File) {
			File f = (File) obj;
			if (!f.exists())
				throw new IOException("The file \"" + f.getAbsolutePath() + "\" does not exist.");
			String suffix = MiscIO.getSuffix(f.getName());
			// Files accepted as images are never read as documents. Other files the zip reader
			// recognizes are.
			if (!ImageUtilities.accepts(f) && com.t4l.xml.XMLZipReader.getFileType(f) != null)
				return readDocument(f, monitor);
			// A file without a suffix is never treated as an animation.
			if (suffix != null && VisualAnimation.isSupportedAnimation(f))
				return new VisualMember[] { new VisualAnimation(null, f, monitor) };
			return new VisualMember[] { new VisualImage(f, monitor) };
		}
		if (obj instanceof String) {
			VisualTextBox t = new VisualTextBox((String) obj, false);
			return new VisualMember[] { t };
		}
		throw new IllegalArgumentException("Unsupported object: "
				+ obj.getClass().getName());
	}

}
