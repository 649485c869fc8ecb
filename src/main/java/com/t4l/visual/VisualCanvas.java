package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.Assignable;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

/**
 * A page: a rectangle of a given size and resolution with a background fill, holding the
 * members painted on it (first child at the back). A page lasts <code>cadence</code> units of
 * its <code>timeScale</code> when the site plays as a slide show, and keeps a thumbnail of
 * itself for the page strip.
 */
public class VisualCanvas extends VisualComponent implements Fillable, HasOptionalFill,
		BackgroundFillable, HTMLExporter, Assignable, Serializable {
	public static final long serialVersionUID = 1L;

	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String BACKGROUND_KEY = "background fill";
	public static final String BACKGROUND_ACTIVE_KEY = "background fill active";
	public static final String RESOLUTION_KEY = "resolution";
	public static final String UNITS_KEY = "units";
	public static final String CADENCE_KEY = "cadence";
	public static final String TIMESCALE_KEY = "timescale";

	/** The size of a thumbnail when none is asked for. */
	public static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(160, 120);

	/** The largest thumbnail rendered so far; it is scaled for smaller requests. */
	private transient BufferedImage thumbnail;
	private transient boolean thumbnailValid = false;
	private transient Guides guides;

	/**
	 * Creates a page.
	 * 
	 * @param fill the background colour.
	 */
	public VisualCanvas(Color fill, int width, int height) {
		this(fill, width, height, true);
	}

	/**
	 * @param fillActive false for a page without background (transparent).
	 */
	public VisualCanvas(Color fill, int width, int height, boolean fillActive) {
		super();
		constructChildren();
		setSize(width, height);
		setFill(fill);
		setFillActive(fillActive);
	}

	public VisualCanvas(VisualCanvas c) {
		super();
		constructChildren();
		assign(c);
	}

	/**
	 * Reads a page and its members from XML.
	 * 
	 * @param printErrors true to report members that cannot be read and go on without them;
	 *        false to fail.
	 */
	public VisualCanvas(XMLTag tag, Hashtable resources, boolean printErrors,
			ProgressMonitor monitor) {
		super();
		constructChildren();
		loadKeys(tag, resources);
		// The tag's offset from the root is used as progress, and it is set only while below the
		// monitor's maximum.
		if (monitor != null && !monitor.isIndeterminate()) {
			int progress = XMLTag.getOffsetFromRoot(tag);
			if (progress < monitor.getMaximum())
				monitor.setProgress(progress);
		}
		// Members are added in one call once all are read, so cancelling part way leaves the page
		// with none of them.
		Vector kids = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			if (!child.getName().toLowerCase().equals("child"))
				continue;
			try {
				kids.add(VisualMember.createVisualMember(child, resources, monitor));
			} catch (UserCancelledException e) {
				throw e;
			} catch (RuntimeException e) {
				if (!printErrors)
					throw e;
				System.err.println("A member of the page \"" + getName()
						+ "\" could not be read:");
				e.printStackTrace();
			}
		}
		addAll(kids);
	}

	public void constructChildren() {
		// The listener is added only when this call creates the list, so calling it again (as
		// assign() does) does not add a second one.
		boolean add = (children == null);
		super.constructChildren();
		if (add) {
			children.addListDataListener(new ListDataListener() {
				public void contentsChanged(ListDataEvent e) {
					contentsModified();
				}

				public void intervalAdded(ListDataEvent e) {
					contentsModified();
				}

				public void intervalRemoved(ListDataEvent e) {
					contentsModified();
				}
			});
		}
	}

	/** Called when this page or anything on it changed: the thumbnail is out of date. */
	public void contentsModified() {
		thumbnailValid = false;
	}

	public void firePropertyChanged(String key, Object oldValue, Object newValue) {
		// The thumbnail is marked stale before listeners hear of the change, so one asked for from
		// a listener is rendered afresh.
		contentsModified();
		super.firePropertyChanged(key, oldValue, newValue);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/** Only members go on a page. */
	public boolean canAcceptChild(TreeNode n) {
		return n instanceof VisualMember;
	}

	public String getXMLObjectType() {
		return "canvas";
	}

	// ---------------------------------------------------------------
	// Size
	// ---------------------------------------------------------------

	public int getWidth() {
		Number n = (Number) getValue(WIDTH_KEY);
		return n == null ? 0 : n.intValue();
	}

	public int getHeight() {
		Number n = (Number) getValue(HEIGHT_KEY);
		return n == null ? 0 : n.intValue();
	}

	/** Changes the size of the page (not of its contents). Ignored when locked. */
	public void setSize(int width, int height) {
		// A locked page ignores the request before the size is checked, so a bad size on a locked
		// page does not throw.
		if (isLocked())
			return;
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Illegal page size: " + width + "x" + height);
		// Width and height are stored separately, so listeners see a change for each.
		setValue(WIDTH_KEY, new Integer(width));
		setValue(HEIGHT_KEY, new Integer(height));
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, getWidth(), getHeight());
	}

	public Rectangle getRectangle() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	/** A page does not move: this moves its contents instead. */
	public void translate(double dx, double dy) {
		transformContents(AffineTransform.getTranslateInstance(dx, dy));
	}

	/** The resolution in dots per inch (72 unless set). */
	public float getResolution() {
		Number n = (Number) getValue(RESOLUTION_KEY);
		return n == null ? 72 : n.floatValue();
	}

	public void setResolution(float dpi) {
		if (dpi <= 0)
			throw new IllegalArgumentException("Illegal resolution: " + dpi);
		setValue(RESOLUTION_KEY, new Float(dpi));
	}

	/** The units the size is shown in (see <code>MeasuredDimension2D</code>); 0 is pixels. */
	public int getUnits() {
		Number n = (Number) getValue(UNITS_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setUnits(int units) {
		setValue(UNITS_KEY, new Integer(units));
	}

	/** The size, in this page's units. */
	public MeasuredDimension2D getDimension2D() {
		MeasuredDimension2D d = new MeasuredDimension2D(getWidth(), getHeight(), 0);
		d.setUnits(getUnits(), getResolution());
		return d;
	}

	/** Sets the size (given in any units, at this page's resolution) and the units. */
	public void setDimensions2D(MeasuredDimension2D d) {
		// The caller's dimension is left unchanged. Converting to units 0 gives pixels at this
		// page's resolution, rounded: 2.5 inches at 72 dpi is 180 pixels. A value that rounds to 0
		// makes setSize() throw.
		MeasuredDimension2D copy = (MeasuredDimension2D) d.clone();
		int units = copy.getUnits();
		copy.setUnits(0, getResolution());
		setSize((int) (copy.getWidth() + .5), (int) (copy.getHeight() + .5));
		setUnits(units);
	}

	/** Moves, scales... every member of the page. */
	public void transformContents(AffineTransform t) {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object o = getChildAt(i);
			if (o instanceof VisualMember) {
				VisualMember m = (VisualMember) o;
				// A member's lock is lifted only for this move and then restored, so locked
				// members move with the page too.
				boolean locked = m.isLocked();
				m.setLocked(false);
				m.transform(t);
				m.setLocked(locked);
			}
		}
	}

	/** Moves a member so its centre is the centre of the page. */
	public void center(VisualMember m) {
		Rectangle2D r = m.getBounds();
		// A 640x480 page and a member centred at (100, 100) move it by (220, 140).
		m.translate(getWidth() / 2.0 - r.getCenterX(), getHeight() / 2.0 - r.getCenterY());
	}

	/** When set, views keep members from being dragged off the page. */
	public void setConstrainingChildren(boolean b) {
		setTransientValue("constraining children", b ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isConstrainingChildren() {
		return Boolean.TRUE.equals(getTransientValue("constraining children"));
	}

	public Guides getGuides() {
		if (guides == null)
			guides = new Guides();
		return guides;
	}

	// ---------------------------------------------------------------
	// Timing
	// ---------------------------------------------------------------

	public int getTimeScale() {
		Number n = (Number) getValue(TIMESCALE_KEY);
		return n == null ? 1 : n.intValue();
	}

	public void setTimeScale(int scale) {
		if (scale <= 0)
			throw new IllegalArgumentException("Illegal timescale: " + scale);
		setValue(TIMESCALE_KEY, new Integer(scale));
	}

	/** The length of the page in units of the timescale. */
	public int getCadence() {
		Number n = (Number) getValue(CADENCE_KEY);
		// With no cadence set, a page lasts 5 seconds at any timescale: timescale 30 gives cadence
		// 150.
		return n == null ? 5 * getTimeScale() : n.intValue();
	}

	public void setCadence(int cadence) {
		if (cadence < 0)
			throw new IllegalArgumentException("Illegal cadence: " + cadence);
		setValue(CADENCE_KEY, new Integer(cadence));
		// Every enclosing group's cached duration is reset to -1. The walk stops at the first
		// ancestor that is not a group.
		invalidateGroupDuration();
	}

	/** The length in seconds (5 unless set). */
	public float getDuration() {
		return ((float) getCadence()) / getTimeScale();
	}

	private void invalidateGroupDuration() {
		TreeNode r = getParent();
		while (r instanceof VisualCanvasGroup) {
			((VisualCanvasGroup) r).cachedDuration = -1;
			r = r.getParent();
		}
	}

	// ---------------------------------------------------------------
	// Fill
	// ---------------------------------------------------------------

	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		if (p == null)
			return Color.white;
		return p;
	}

	public void setFill(Paint p) {
		if (isLocked())
			return;
		setValue(FILL_KEY, p);
	}

	public boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		// The fill is on unless set to false. The background fill (below) is the reverse: off
		// unless set to true, and turning it off stores null.
		return b == null || b.booleanValue();
	}

	public void setFillActive(boolean b) {
		if (isLocked())
			return;
		setValue(FILL_ACTIVE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The colour under the fill (seen through a translucent texture); white unless set. */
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

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------

	/**
	 * Inserts a member at an index (0 is the back).
	 * 
	 * @param center true to centre it on the page.
	 */
	public void insert(VisualMember m, int index, boolean center) {
		insert(m, index);
		if (center)
			center(m);
	}

	/** Adds a member on top of the others. */
	public void add(VisualMember m) {
		insert(m, getRealChildCount());
	}

	/**
	 * Adds a member on top of the others.
	 * 
	 * @param keepPosition false to center it on the page.
	 */
	public void add(VisualMember m, boolean keepPosition) {
		add(m);
		if (!keepPosition)
			center(m);
	}

	/** @return the members, back to front. */
	public VisualMember[] getChildArray() {
		VisualMember[] m = new VisualMember[getRealChildCount()];
		for (int i = 0; i < m.length; i++)
			m[i] = (VisualMember) getChildAt(i);
		return m;
	}

	/**
	 * @return the group (site) this page belongs to, or null.
	 */
	public VisualCanvasGroup getCanvasGroup() {
		TreeNode p = getParent();
		while (p != null && !(p instanceof VisualCanvasGroup))
			p = p.getParent();
		return (VisualCanvasGroup) p;
	}

	/**
	 * Turns this page's contents into one member.
	 * 
	 * @param copy true to use copies of the members, false to move the members themselves.
	 * @return the only member, or a group of all of them; null for an empty page.
	 */
	public VisualMember convertToVisualMember(boolean copy) {
		VisualMember[] m = getChildArray();
		if (m.length == 0)
			return null;
		// The array is taken first, so removing members does not shift the indices this loop uses.
		for (int i = 0; i < m.length; i++) {
			if (copy)
				m[i] = (VisualMember) m[i].clone();
			else
				remove(m[i]);
		}
		if (m.length == 1)
			return m[0];
		return VisualGroup.group(m);
	}

	// ---------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------

	public void paint(Graphics2D g, boolean useUpperLeft) {
		paint(g, useUpperLeft, false);
	}

	/**
	 * Paints the background (if active) and every visible member, back to front.
	 * 
	 * @param highQuality true to render from full-resolution data with quality hints.
	 */
	public void paint(Graphics2D g, boolean useUpperLeft, boolean highQuality) {
		// A copy of the graphics is used so hints and clip do not reach the caller; it is disposed
		// even if a member throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (highQuality)
				g2.addRenderingHints(qualityHints);
			// Members that reach past the page edge are cut off at it.
			g2.clip(getBounds());
			// The background is painted under the fill, so a translucent fill shows it through.
			if (isBackgroundFillActive()) {
				g2.setPaint(getBackgroundFill());
				g2.fill(getBounds());
			}
			if (isFillActive()) {
				g2.setPaint(getFill());
				g2.fill(getBounds());
			}
			for (int i = 0; i < getRealChildCount(); i++) {
				Object o = getChildAt(i);
				if (o instanceof VisualMember)
					((VisualMember) o).paint(g2, false);
			}
		} finally {
			g2.dispose();
		}
	}

	// ---------------------------------------------------------------
	// Thumbnails
	// ---------------------------------------------------------------

	/** @return true if an up-to-date thumbnail is kept. */
	public boolean hasThumbnail() {
		return thumbnail != null && thumbnailValid;
	}

	public void clearThumbnails() {
		thumbnail = null;
		thumbnailValid = false;
	}

	/** The kept thumbnail and whether it is up to date, to be put back later. */
	public Object getThumbnailState() {
		return new Object[] { thumbnail, thumbnailValid ? Boolean.TRUE : Boolean.FALSE };
	}

	public void setThumbnailState(Object state) {
		Object[] s = (Object[]) state;
		thumbnail = (BufferedImage) s[0];
		thumbnailValid = ((Boolean) s[1]).booleanValue();
	}

	public BufferedImage getThumbnail(Cancellable c, Dimension maxSize, boolean highQuality) {
		return getThumbnail(c, maxSize, highQuality, null);
	}

	/**
	 * Returns a picture of this page that fits in the given size, keeping its proportions,
	 * rendering the page if the kept thumbnail is out of date or too small. The image is checked
	 * out of the factory (or of <code>ImageUtilities</code>), and the caller should check it back
	 * in.
	 * 
	 * @param maxSize null for the default size.
	 */
	public BufferedImage getThumbnail(Cancellable c, Dimension maxSize, boolean highQuality,
			ImageFactory factory) {
		if (maxSize == null)
			maxSize = DEFAULT_THUMBNAIL_SIZE;
		Dimension d = fit(maxSize);
		// A kept thumbnail that is up to date and at least as large is scaled down instead of
		// rendering the page again.
		if (!hasThumbnail() || thumbnail.getWidth() < d.width
				|| thumbnail.getHeight() < d.height) {
			// Cancelling is checked only before rendering; a kept thumbnail is returned even when
			// cancelled.
			if (c != null && c.isCancelled())
				throw new UserCancelledException();
			renderThumbnail(d, highQuality);
		}
		return scaleThumbnail(d, factory);
	}

	/**
	 * Like <code>getThumbnail()</code>, but an out-of-date thumbnail is used as it is; the page
	 * is only rendered if it has no thumbnail at all.
	 */
	public BufferedImage getLastThumbnail(Cancellable c, Dimension maxSize,
			boolean highQuality, ImageFactory factory) {
		if (thumbnail == null)
			return getThumbnail(c, maxSize, highQuality, factory);
		if (maxSize == null)
			maxSize = DEFAULT_THUMBNAIL_SIZE;
		return scaleThumbnail(fit(maxSize), factory);
	}

	private Dimension fit(Dimension max) {
		// A zero-sized page counts as 1 pixel, so the ratio never divides by zero.
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		// A 1000x500 page in 160x120 gives ratio min(0.16, 0.24) = 0.16, so 160x80.
		double ratio = Math.min(((double) max.width) / w, ((double) max.height) / h);
		return new Dimension(Math.max(1, (int) (w * ratio + .5)), Math.max(1,
				(int) (h * ratio + .5)));
	}

	private synchronized void renderThumbnail(Dimension d, boolean highQuality) {
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Each axis is scaled on its own, so after rounding the page fills the whole image.
		g.scale(((double) d.width) / Math.max(1, getWidth()), ((double) d.height)
				/ Math.max(1, getHeight()));
		paint(g, true, highQuality);
		g.dispose();
		// The field gets a new image, never one drawn into in place, and only once painting is
		// done.
		thumbnail = bi;
		thumbnailValid = true;
	}

	private BufferedImage scaleThumbnail(Dimension d, ImageFactory factory) {
		BufferedImage bi = factory != null ? factory.checkoutImage(d.width, d.height,
				BufferedImage.TYPE_INT_ARGB, true) : ImageUtilities.checkoutImage(d.width,
				d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The kept image is stretched to the requested size, which may be smaller than the image.
		g.drawImage(thumbnail, 0, 0, d.width, d.height, null);
		g.dispose();
		return bi;
	}

	// ---------------------------------------------------------------
	// HTML
	// ---------------------------------------------------------------

	/**
	 * Writes the members of this page as positioned HTML elements (back to front), scaled to
	 * the given page size. Members that cannot write HTML are drawn as images.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
			StyleSheetManager style, Dimension d) throws IOException {
		if (d == null)
			d = new Dimension(getWidth(), getHeight());
		for (int i = 0; i < getRealChildCount(); i++) {
			Object o = getChildAt(i);
			if (!(o instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) o;
			if (!m.isVisible())
				continue;
			m.exportHTML(writer, offset, rm, style, d);
		}
	}

	// ---------------------------------------------------------------
	// Copying and saving
	// ---------------------------------------------------------------

	public void assign(Object o) {
		if (!(o instanceof VisualCanvas))
			throw new IllegalArgumentException("Illegal attempt to assign a VisualCanvas from a "
					+ o.getClass().getName() + ".");
		VisualCanvas c = (VisualCanvas) o;
		// The lock comes from the source page. This page is unlocked while members are added and
		// then given that lock.
		boolean wasLocked = c.isLocked();
		constructChildren();
		children.clear();
		Vector v = new Vector();
		for (int i = 0; i < c.getRealChildCount(); i++)
			v.add(((VisualMember) c.getChildAt(i)).clone());
		assignValues(c, false);
		setLocked(false);
		addAll(v);
		setLocked(wasLocked);
		// The image object is shared with the source; renderThumbnail() only ever replaces the
		// field, never draws into it.
		thumbnail = c.thumbnail;
		thumbnailValid = c.thumbnailValid;
	}

	public Object clone() {
		return new VisualCanvas(this);
	}

	/**
	 * Two pages are equal when their size, fill, timing, name and members are equal.
	 */
	public boolean equals(Object o) {
		// This test also returns false for null.
		if (!(o instanceof VisualCanvas))
			return false;
		if (o == this)
			return true;
		VisualCanvas c = (VisualCanvas) o;
		if (c.getWidth() != getWidth() || c.getHeight() != getHeight())
			return false;
		if (!c.getFill().equals(getFill()) || c.isFillActive() != isFillActive())
			return false;
		// Durations are compared, not cadence and timescale: 10 at timescale 2 equals 5 at
		// timescale 1. Background fill and units are not compared.
		if (c.getDuration() != getDuration() || c.getResolution() != getResolution())
			return false;
		if (!VisualMember.equal(c.getName(), getName()))
			return false;
		if (c.getRealChildCount() != getRealChildCount())
			return false;
		for (int i = 0; i < getRealChildCount(); i++)
			if (!getChildAt(i).equals(c.getChildAt(i)))
				return false;
		return true;
	}

	public int hashCode() {
		// Only the size is hashed; pages that are equal always have equal sizes.
		return getWidth() * 31 + getHeight();
	}

	/**
	 * Writes the page, and the previews asked for by the transient values
	 * "export.preview.maker" ("preview.png", 128 pixels) and "export.large.preview.maker"
	 * ("large_preview.png", of the size "export.large.preview").
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		super.outputXML(out, offset, rm);
		// The small preview is fitted in 128x128; the large one in 300x300 unless a size is set.
		writePreview(rm, "export.preview.maker", "preview.png", new Dimension(128, 128));
		Dimension large = (Dimension) getTransientValue("export.large.preview");
		writePreview(rm, "export.large.preview.maker", "large_preview.png",
				large == null ? new Dimension(300, 300) : large);
	}

	private void writePreview(ResourceManager rm, String makerKey, String name, Dimension d) {
		Object maker = getTransientValue(makerKey);
		// Previews are written only when a maker of this type is set and it returns an image.
		if (!(maker instanceof VisualComponentPreviewMaker))
			return;
		final BufferedImage bi = ((VisualComponentPreviewMaker) maker).getPreview(this, d);
		if (bi == null)
			return;
		rm.addResource(name, new ResourceWriter() {
			public void outputResource(OutputStream o) throws IOException {
				// The image is encoded only when the resource manager outputs the resource.
				ImageUtilities.writeImage(bi, o, "png", null);
			}

			public boolean isComparable() {
				return false;
			}
		});
	}

	/**
	 * The thumbnail and guides are transient and not written; after reading, the thumbnail is null
	 * and getGuides() makes new guides.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
