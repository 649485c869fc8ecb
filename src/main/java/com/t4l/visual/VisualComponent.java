package com.t4l.visual;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * The common part of a page (VisualCanvas) and of everything on it (VisualMember): a named node
 * of the document tree with bounds, a lock, and an optional link.
 * <P>
 * A link is a URL or mail address (a String), a File, a navigation word of
 * <code>com.t4l.html.Links</code>, or another page. A page is stored by its ID, so the link
 * survives saving, loading and cloning, and <code>getLink()</code> returns the page itself.
 */
public abstract class VisualComponent extends VectorSelectableNode implements HasBounds,
		Paintable {
	public static final String LOCKED_KEY = "locked";
	public static final String LINK_KEY = "link";
	public static final String LINK_TYPE_KEY = "link type";
	/** The linked page itself, while this object knows it (the saved link is its ID). */
	private static final String LINKED_NODE_KEY = "linked node";

	/** A rendering hint: how carefully members should render (resampled previews or originals). */
	public static final RenderingHints.Key KEY_RESOLUTION = new RenderingHints.Key(7411) {
		public boolean isCompatibleValue(Object val) {
			// Only the two constants (compared by identity) or null are accepted. RenderingHints
			// refuses any other value for this key.
			return val == VALUE_RESOLUTION_QUALITY || val == VALUE_RESOLUTION_SPEED
					|| val == null;
		}

		public String toString() {
			return "Visual resolution key";
		}
	};
	/** Paint from the full resolution data (for export and printing). */
	public static final Object VALUE_RESOLUTION_QUALITY = "Visual resolution quality";
	/** Paint from quick previews where available (for the screen). */
	public static final Object VALUE_RESOLUTION_SPEED = "Visual resolution speed";

	/** Hints for final-quality rendering, including <code>KEY_RESOLUTION</code>. */
	public static final RenderingHints qualityHints;
	static {
		Map m = new HashMap();
		m.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		m.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		m.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		m.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		m.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		m.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// Painting with these hints makes members use their full-resolution data rather than
		// previews.
		m.put(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
		qualityHints = new RenderingHints(m);
	}

	protected VisualComponent() {
		super();
	}

	// ---------------------------------------------------------------
	// Lock
	// ---------------------------------------------------------------

	/** A locked component ignores edits of its geometry and contents. */
	public boolean isLocked() {
		Boolean b = (Boolean) getValue(LOCKED_KEY);
		return b != null && b.booleanValue();
	}

	public void setLocked(boolean b) {
		// Nothing is written when the lock does not change, so a component that was never locked
		// keeps no lock entry.
		if (b == isLocked())
			return;
		setValue(LOCKED_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	// ---------------------------------------------------------------
	// Links
	// ---------------------------------------------------------------

	/**
	 * @return the link: a String, a File, or the linked page; null if none (or if the linked
	 *         page is no longer in this document).
	 */
	public Object getLink() {
		Object link = getValue(LINK_KEY);
		// A Number link is a page's ID. It is resolved to the remembered page while that page is
		// still in this tree, and otherwise looked up by ID from the root.
		if (link instanceof Number) {
			Object node = getTransientValue(LINKED_NODE_KEY);
			TreeNode root = getRoot();
			// The remembered page is only returned while it shares this root. A page that was
			// removed, or a copy in another document, falls back to the ID lookup.
			if (node instanceof VectorSelectableNode && ((VectorSelectableNode) node).getRoot() == root)
				return node;
			if (root instanceof VectorSelectableNode)
				return ((VectorSelectableNode) root).getObjectID(((Number) link).longValue());
			// A numeric link on a component that is not under a VectorSelectableNode root cannot
			// be resolved.
			return null;
		}
		return link;
	}

	/**
	 * Sets the link. A component (a page) is stored by its ID. The link type is set to the type
	 * of the link unless it is set afterwards.
	 */
	public void setLink(Object link) {
		Object stored = link;
		// A page is stored as a Long of its ID, so the saved value is a plain number.
		if (link instanceof VectorSelectableNode)
			stored = new Long(((VectorSelectableNode) link).getID());
		setTransientValue(LINKED_NODE_KEY, link instanceof VectorSelectableNode ? link : null,
				true);
		setValue(LINK_KEY, stored);
		// The type is taken from the argument (the page, not its ID). A later setLinkType replaces
		// it.
		setValue(LINK_TYPE_KEY, com.t4l.html.Links.getLinkType(link));
	}

	/** @return one of the <code>Links.LINK_*</code> types, or null. */
	public String getLinkType() {
		String s = (String) getValue(LINK_TYPE_KEY);
		// A type is only derived when none is stored and a link exists; a stored type always wins.
		if (s == null && getValue(LINK_KEY) != null)
			return com.t4l.html.Links.getLinkType(getLink());
		return s;
	}

	public void setLinkType(String type) {
		setValue(LINK_TYPE_KEY, type);
	}

	/** The ID of a linked page is brought up to date before it is written. */
	public void outputXML(java.io.PrintStream out, String indent, com.t4l.io.ResourceManager rm) {
		Object node = getTransientValue(LINKED_NODE_KEY);
		// The saved ID is rewritten from the remembered page just before writing, so the output
		// holds that page's current ID and not the one recorded by setLink.
		if (node instanceof VectorSelectableNode && getValue(LINK_KEY) instanceof Number)
			setValue(LINK_KEY, new Long(((VectorSelectableNode) node).getID()), true);
		super.outputXML(out, indent, rm);
	}

	// ---------------------------------------------------------------
	// Geometry
	// ---------------------------------------------------------------

	/** @return the bounds as seen on the page (with any transform applied). */
	public abstract Rectangle2D getBounds();

	public Point2D getCenter() {
		Rectangle2D r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	/** @return the width of the bounds, rounded. */
	public int getWidth() {
		// Rounds half up, e.g. a width of 10.5 gives 11 and 10.49 gives 10.
		return (int) (getBounds().getWidth() + .5);
	}

	/** @return the height of the bounds, rounded. */
	public int getHeight() {
		return (int) (getBounds().getHeight() + .5);
	}

	/** Moves the component; a locked component does not move. */
	public abstract void translate(double dx, double dy);

	/**
	 * Paints this component.
	 * 
	 * @param useUpperLeft true to paint with the top left corner of the bounds at 0,0; false to
	 *        paint where it lies on the page.
	 */
	public abstract void paint(Graphics2D g, boolean useUpperLeft);

	/** Paints on graphics that must be a Graphics2D. */
	public void paint(java.awt.Graphics g, boolean useUpperLeft) {
		paint((Graphics2D) g, useUpperLeft);
	}

	/** A copy of this component (and its children). */
	public abstract Object clone();

	/** @return the page this component is on (a page returns itself), or null. */
	public VisualCanvas getCanvas() {
		TreeNode n = this;
		// This component is tested first, so a page finds itself. The result is null when no
		// ancestor is a VisualCanvas.
		while (n != null && !(n instanceof VisualCanvas))
			n = n.getParent();
		return (VisualCanvas) n;
	}

	// ---------------------------------------------------------------
	// Caching: large data (images) may be written to disk while unused.
	// ---------------------------------------------------------------

	/** Writes large data of this component and its children to disk and releases it. */
	public void cache() {
		// Here only children are visited; components that hold data of their own add to this.
		for (int i = 0; i < getRealChildCount(); i++) {
			Object c = getChildAt(i);
			if (c instanceof VisualComponent)
				((VisualComponent) c).cache();
		}
	}

	/** Loads back the data that <code>cache()</code> released. */
	public void uncache() {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object c = getChildAt(i);
			if (c instanceof VisualComponent)
				((VisualComponent) c).uncache();
		}
	}

	/** @return true if this component and its children hold no cachable data in memory. */
	public boolean isCached() {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object c = getChildAt(i);
			if (c instanceof VisualComponent && !((VisualComponent) c).isCached())
				return false;
		}
		// A component without children counts as cached.
		return true;
	}
}
