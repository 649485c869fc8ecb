package com.t4l.visual.swing;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Links;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Stack;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The view of a page: it shows the page (fitted to the view or at a magnification), lets the
 * user select, move, resize and rotate its members, draw shapes, type in text boxes, and, in
 * playback mode, follow links like a visitor of the published site. Rulers and guides may be
 * shown around and over the page.
 * <P>
 * Events go first to the controls (<code>initializeVisualComponentControls()</code>), then to
 * the <code>NormalVCPListener</code>. The panel registers itself, its controls and its listener
 * in its document editor ("VisualCanvasPanel key", "visualTransformControls", "visual shape
 * controls", "visual paint controls", "normal vcp listener key").
 */
public class VisualCanvasPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Editing: select, move, resize. */
	public static final int NO_MODE = 0;
	/** Playing the page as a visitor sees it: links work, nothing is edited. */
	public static final int PLAYBACK_MODE = 1;
	/** Dragging draws a new shape (see <code>setShapeMode()</code>). */
	public static final int SHAPE_MODE = 2;
	/** A selection rectangle is being dragged. */
	public static final int MARQUEE_MODE = 3;
	/** The clipping of a member is being edited. */
	public static final int CROPPING_MODE = 4;
	/** Dragging moves the view (the hand tool). */
	public static final int MOVE_MODE = 5;
	/** Clicking zooms in (out with shift). */
	public static final int ZOOM_IN_MODE = 6;

	/** Whether dragging on empty space selects with a rectangle. */
	public static boolean ADD_MARQUEE_LISTENER = true;

	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";

	/** Space around a fitted page, in pixels. */
	static final int PAD = 10;
	/**
	 * The thickness of each ruler and the side of the square at their corner.
	 */
	static final int RULER_SIZE = 18;

	protected DocumentEditor documentEditor;
	private VisualCanvas canvas;
	private int mode = NO_MODE;
	/**
	 * A new panel starts zoomed to fit.
	 */
	private String forcedZoom = ZOOM_TO_FIT;
	private double magnification = 1;
	private Point2D center;
	private boolean treatingCanvasAsObject = false;
	private float dragAlpha = .5f;
	/**
	 * 0 counts pixels, 1 inches and 2 centimetres (see getPixelsPerUnit()).
	 */
	private int rulerUnits = 0;
	private double resolution = 72;
	private boolean rulersVisible = false;
	private boolean scrollbarVisible = true;
	private VisualMember shapePrototype;
	private Action action;
	/**
	 * Pages left in playback, for back; forwardHistory holds the pages gone back from.
	 */
	private final Stack history = new Stack();
	private final Stack forwardHistory = new Stack();

	/** Painted under transparent pages. */
	protected TexturePaint checkerFill;
	protected int transparentCheckerSize = 8;

	private final ContentPanel content = new ContentPanel();
	private final Ruler horizontalRuler = new Ruler(true);
	private final Ruler verticalRuler = new Ruler(false);
	private final JScrollBar hScroll = new JScrollBar(JScrollBar.HORIZONTAL);
	private final JScrollBar vScroll = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * True while updateScrollbars() sets values, so the scroll listener does not recompute the
	 * centre from them.
	 */
	private boolean adjustingScrollbars = false;

	private VisualComponentControls[] controls;
	private NormalVCPListener normalListener;

	private final Repaintable repaintable = new Repaintable() {
		public void repaint(Object obj) {
			// Repaints of components on another page are ignored; anything else (or any component
			// while no page is shown) repaints the whole view.
			if (obj instanceof VisualComponent && canvas != null) {
				VisualComponent c = (VisualComponent) obj;
				if (c.getCanvas() != canvas)
					return;
			}
			content.repaint();
		}
	};

	public VisualCanvasPanel(DocumentEditor documentEditor) {
		this(documentEditor, null);
	}

	public VisualCanvasPanel(DocumentEditor documentEditor, VisualCanvas canvas) {
		super(new BorderLayout());
		this.documentEditor = documentEditor;
		JPanel corner = new JPanel(new BorderLayout());
		JPanel rulerCorner = new JPanel();
		rulerCorner.setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
		corner.add(rulerCorner, BorderLayout.WEST);
		corner.add(horizontalRuler, BorderLayout.CENTER);
		add(corner, BorderLayout.NORTH);
		add(verticalRuler, BorderLayout.WEST);
		add(content, BorderLayout.CENTER);
		add(vScroll, BorderLayout.EAST);
		add(hScroll, BorderLayout.SOUTH);
		AdjustmentListener scrolled = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Ignored while the values are set from code, and when zoomed to fit, where
				// scrolling has no meaning.
				if (adjustingScrollbars || isZoomedToFit())
					return;
				double m = magnification;
				// A scroll value is the left (or top) edge of the view in zoomed pixels: value
				// 300, view 400 wide, magnification 2 gives a centre x of (300 + 200) / 2 = 250.
				center = new Point2D.Double((hScroll.getValue() + content.getWidth() / 2.0) / m,
						(vScroll.getValue() + content.getHeight() / 2.0) / m);
				content.repaint();
				repaintRulers();
			}
		};
		hScroll.addAdjustmentListener(scrolled);
		vScroll.addAdjustmentListener(scrolled);
		content.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateScrollbars();
			}
		});
		// The listener exists before the controls are made, and both before the editor is told of
		// them.
		normalListener = new NormalVCPListener(this);
		// Called from the constructor, so an override runs before a subclass's own fields are set.
		controls = initializeVisualComponentControls();
		if (documentEditor != null) {
			documentEditor.set("VisualCanvasPanel key", this);
			documentEditor.set("normal vcp listener key", normalListener);
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof VisualTransformControls)
					documentEditor.set("visualTransformControls", controls[i]);
				else if (controls[i] instanceof VisualShapeControls)
					documentEditor.set("visual shape controls", controls[i]);
				else if (controls[i] instanceof VisualPaintControls)
					documentEditor.set("visual paint controls", controls[i]);
			}
			// an edit made through the panels (font, colour, order...) shows at once
			if (documentEditor.getActionManager() != null)
				documentEditor.getActionManager().addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						content.repaint();
					}
				});
			if (documentEditor.getSelectionModel() != null)
				documentEditor.getSelectionModel().addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						normalListener.selectionChanged();
						content.repaint();
					}
				});
		}
		// Rulers are hidden or shown before any page is set.
		repaintRulers();
		if (canvas != null)
			setCanvas(canvas);
	}

	/**
	 * Creates the controls of this panel, in the order they are offered events: paint, shape
	 * points, then resize and rotate handles.
	 */
	public VisualComponentControls[] initializeVisualComponentControls() {
		return new VisualComponentControls[] { new VisualPaintControls(),
				new VisualShapeControls(), new VisualTransformControls() };
	}

	public VisualComponentControls[] getVisualComponentControls() {
		// A copy, so callers cannot replace the panel's controls.
		return (VisualComponentControls[]) controls.clone();
	}

	public DocumentEditor getDocumentEditor() {
		return documentEditor;
	}

	public SelectionModel getSelectionModel() {
		return documentEditor == null ? null : documentEditor.getSelectionModel();
	}

	/** Repaints this panel's view of a component (any object repaints all of it). */
	public Repaintable getRepaintable() {
		return repaintable;
	}

	/** The frame this panel is in, if it is an ApplicationFrame. */
	public ApplicationFrame getApplicationFrame() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof ApplicationFrame)
			return (ApplicationFrame) w;
		// Falls back to the editor's frame while the panel is not yet in a window.
		if (documentEditor != null && documentEditor.getRootFrame() instanceof ApplicationFrame)
			return (ApplicationFrame) documentEditor.getRootFrame();
		return null;
	}

	/** The component that shows the page and takes the mouse and keys. */
	public JPanel getContentPanel() {
		return content;
	}

	// ---------------------------------------------------------------
	// Page
	// ---------------------------------------------------------------

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/** Shows another page; text editing stops on the page left. */
	public void setCanvas(VisualCanvas c) {
		if (c == canvas)
			return;
		VisualCanvas old = canvas;
		if (old != null) {
			// Typing stops on the page left, and that page no longer repaints this panel.
			normalListener.stopEditing();
			old.setTransientValue(VisualMember.REPAINTABLE_KEY, null, true);
		}
		canvas = c;
		if (c != null) {
			// The page shown tells this panel when its components need repainting.
			c.setTransientValue(VisualMember.REPAINTABLE_KEY, repaintable, true);
			// A new page is shown from its middle.
			center = new Point2D.Double(c.getWidth() / 2.0, c.getHeight() / 2.0);
		}
		firePropertyChange("canvas", old, c);
		updateScrollbars();
		repaintRulers();
		content.repaint();
	}

	/** The guides of the page shown, or null. */
	public Guides getGuides() {
		return canvas == null ? null : canvas.getGuides();
	}

	/** Whether guides may only be placed on the page (not on the grey around it). */
	public boolean isConstrainingGuidesToContents() {
		return false;
	}

	/** Removes the guides of the page shown. */
	public void clearGuides() {
		Guides g = getGuides();
		if (g == null || g.areLocked())
			return;
		g.clear();
		content.repaint();
	}

	public int getContentsWidth() {
		// With no page a 100 by 100 area is assumed, so sizes and divisions stay defined.
		return canvas == null ? 100 : canvas.getWidth();
	}

	public int getContentsHeight() {
		return canvas == null ? 100 : canvas.getHeight();
	}

	// ---------------------------------------------------------------
	// Modes
	// ---------------------------------------------------------------

	public int getMode() {
		return mode;
	}

	/**
	 * Changes the mode and fires a "mode" property change. Entering playback stops text editing
	 * and starts a new history of visited pages.
	 */
	public void setMode(int newMode) {
		if (newMode == mode)
			return;
		int old = mode;
		mode = newMode;
		if (newMode == PLAYBACK_MODE) {
			// Typing stops and the back and forward histories start empty on each entry to
			// playback.
			normalListener.stopEditing();
			history.clear();
			forwardHistory.clear();
		}
		if (newMode != SHAPE_MODE)
			shapePrototype = null;
		// The action's selected state mirrors whether shape mode is on.
		if (action != null)
			action.putValue(Action.SELECTED_KEY, Boolean.valueOf(newMode == SHAPE_MODE));
		content.setCursor(Cursor.getDefaultCursor());
		firePropertyChange("mode", old, newMode);
		content.repaint();
	}

	/**
	 * Enters shape mode: the next drag on the page adds a copy of the member, fitted to the
	 * dragged rectangle.
	 */
	public void setShapeMode(VisualMember prototype) {
		shapePrototype = prototype;
		// Already in shape mode, setMode() would return early, so the action is marked here.
		if (mode == SHAPE_MODE) {
			if (action != null)
				action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			return;
		}
		setMode(SHAPE_MODE);
	}

	/** The action (e.g. a toolbar button's) that stands for shape mode; it shows when it is on. */
	public void setAction(Action a) {
		action = a;
	}

	public Action getAction() {
		return action;
	}

	/** Adds a copy of the shape mode's member (a box if none) in the rectangle, undoably. */
	public void addShape(Rectangle2D r) {
		if (canvas == null || documentEditor == null)
			return;
		// The prototype is copied, so one prototype can make many shapes.
		VisualMember m = shapePrototype == null ? new VisualBox(r, true)
				: (VisualMember) shapePrototype.clone();
		m.setLocked(false);
		// Unlocked and untransformed before setBounds(), so the shape takes exactly the dragged
		// rectangle.
		m.removeTransform();
		m.setBounds(r);
		try {
			AddAction a = new AddAction(documentEditor, canvas, (SelectableTreeNode) m, false,
					AddAction.TYPE_NORMAL);
			documentEditor.getActionManager().perform(a);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public boolean isTreatingCanvasAsObject() {
		return treatingCanvasAsObject;
	}

	/** Whether the page itself is drawn with an outline when selected, like a member. */
	public void setTreatingCanvasAsObject(boolean b) {
		treatingCanvasAsObject = b;
		content.repaint();
	}

	/** Whether a selected component gets an outline. */
	public boolean isDrawingOutline(VisualComponent c) {
		if (c instanceof VisualCanvas)
			return treatingCanvasAsObject;
		return true;
	}

	/** The opacity of members while they are dragged. */
	public void setDragAlpha(float f) {
		// Clamped to 0..1, the only range AlphaComposite.getInstance() accepts.
		dragAlpha = Math.max(0, Math.min(1, f));
	}

	// ---------------------------------------------------------------
	// Zoom and coordinates
	// ---------------------------------------------------------------

	/**
	 * The zoom behaviour: <code>ZOOM_TO_FIT</code> fits the page in the view; null keeps the
	 * magnification.
	 */
	public void setForcedZoom(String s) {
		forcedZoom = s;
		updateScrollbars();
		content.repaint();
		repaintRulers();
	}

	/** The zoom behaviour a new view starts with. */
	public String getDefaultBehavior() {
		return ZOOM_TO_FIT;
	}

	boolean isZoomedToFit() {
		return ZOOM_TO_FIT.equals(forcedZoom);
	}

	/** The scale from page to screen. */
	public double getMagnification() {
		if (isZoomedToFit()) {
			// At least 1, so an empty page does not divide by zero.
			int w = Math.max(1, getContentsWidth()), h = Math.max(1, getContentsHeight());
			// The page fits with PAD pixels all round: view 620 by 420, page 800 by 600 gives
			// min(600 / 800, 400 / 600) = 0.667.
			double m = Math.min((content.getWidth() - 2.0 * PAD) / w,
					(content.getHeight() - 2.0 * PAD) / h);
			// A view narrower than twice PAD gives no positive scale; 1 is used then.
			return m > 0 ? m : 1;
		}
		return magnification;
	}

	/** Sets the scale from page to screen (leaving zoom to fit). */
	public void setMagnification(double m) {
		// A zero or negative scale would make the page transform non-invertible.
		if (m <= 0)
			throw new IllegalArgumentException("Illegal magnification: " + m);
		forcedZoom = null;
		magnification = m;
		updateScrollbars();
		content.repaint();
		repaintRulers();
	}

	/** Zooms by a factor, keeping the given page point where it is on the screen. */
	public void zoom(double factor, Point2D about) {
		// Where the point is on the screen now; after the new scale, the centre is shifted by how
		// far the point under that screen position moved.
		Point2D screen = transformToScreen(about);
		setMagnification(getMagnification() * factor);
		Point2D now = transformToAbstract(screen);
		Point2D c = getCenter();
		setCenter(new Point2D.Double(c.getX() + about.getX() - now.getX(), c.getY()
				+ about.getY() - now.getY()));
	}

	/** The page point at the middle of the view. */
	public Point2D getCenter() {
		if (isZoomedToFit() || center == null)
			return new Point2D.Double(getContentsWidth() / 2.0, getContentsHeight() / 2.0);
		// A copy, so callers cannot move the centre without setCenter().
		return (Point2D) center.clone();
	}

	/** Scrolls so the page point is at the middle of the view (when not zoomed to fit). */
	public void setCenter(Point2D p) {
		center = (Point2D) p.clone();
		updateScrollbars();
		content.repaint();
		repaintRulers();
	}

	/** The transform from page to content panel coordinates. */
	public AffineTransform getAbstractTransform() {
		double m = getMagnification();
		AffineTransform t = new AffineTransform();
		if (isZoomedToFit()) {
			// Zoomed to fit, the page is centred in the view.
			t.translate((content.getWidth() - getContentsWidth() * m) / 2,
					(content.getHeight() - getContentsHeight() * m) / 2);
		} else {
			Point2D c = getCenter();
			// Otherwise the centre point lands at the middle of the view.
			t.translate(content.getWidth() / 2.0 - c.getX() * m, content.getHeight() / 2.0
					- c.getY() * m);
		}
		t.scale(m, m);
		return t;
	}

	public Point2D transformToAbstract(Point2D p) {
		try {
			return getAbstractTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			// Falls back to an unchanged point when the transform cannot be inverted.
			return (Point2D) p.clone();
		}
	}

	public Point2D transformToAbstract(Point p) {
		return transformToAbstract((Point2D) p);
	}

	public Point2D transformToScreen(Point2D p) {
		return getAbstractTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return getAbstractTransform().createTransformedShape(r).getBounds2D();
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		try {
			return getAbstractTransform().createInverse().createTransformedShape(r)
					.getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return (Rectangle2D) r.clone();
		}
	}

	/** Whether scroll bars are offered when the zoomed page is bigger than the view. */
	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		updateScrollbars();
	}

	void updateScrollbars() {
		boolean show = scrollbarVisible && !isZoomedToFit() && canvas != null;
		double m = getMagnification();
		// Sizes of the zoomed page, truncated to whole pixels.
		int w = (int) (getContentsWidth() * m), h = (int) (getContentsHeight() * m);
		boolean showH = show && w > content.getWidth();
		boolean showV = show && h > content.getHeight();
		// Setting values fires the scroll listener; the flag makes it ignore these.
		adjustingScrollbars = true;
		hScroll.setVisible(showH);
		vScroll.setVisible(showV);
		if (showH || showV) {
			Point2D c = getCenter();
			// The inverse of the scroll listener: centre x 250, magnification 2 and a view 400
			// wide give a value of 500 - 200 = 300; the maximum is never less than the view.
			hScroll.setValues((int) (c.getX() * m - content.getWidth() / 2.0), content.getWidth(),
					0, Math.max(w, content.getWidth()));
			vScroll.setValues((int) (c.getY() * m - content.getHeight() / 2.0), content
					.getHeight(), 0, Math.max(h, content.getHeight()));
		}
		adjustingScrollbars = false;
		// Showing or hiding a bar changes the layout.
		revalidate();
	}

	// ---------------------------------------------------------------
	// Rulers
	// ---------------------------------------------------------------

	/** The units the rulers count in (see <code>MeasuredDimension2D</code>). */
	public void setRulerUnits(int units) {
		rulerUnits = units;
		repaintRulers();
	}

	public int getRulerUnits() {
		return rulerUnits;
	}

	/** The resolution (dots per inch) the rulers convert pixels with. */
	public void setResolution(double dpi) {
		if (dpi <= 0)
			throw new IllegalArgumentException("Illegal resolution: " + dpi);
		resolution = dpi;
		repaintRulers();
	}

	public double getResolution() {
		return resolution;
	}

	/** Rulers show if the frame (or, without one, this panel) says so. */
	public boolean areRulersVisible() {
		ApplicationFrame f = getApplicationFrame();
		if (f != null)
			return f.areRulersVisible();
		return rulersVisible;
	}

	public void setRulersVisible(boolean b) {
		rulersVisible = b;
		repaintRulers();
	}

	/** Shows or hides the rulers as they should be, and repaints them. */
	public void repaintRulers() {
		// Rulers never show in playback.
		boolean v = areRulersVisible() && mode != PLAYBACK_MODE;
		// The horizontal ruler sits in the corner panel; hiding that panel hides the corner square
		// too.
		if (horizontalRuler.getParent() != null)
			horizontalRuler.getParent().setVisible(v);
		verticalRuler.setVisible(v);
		horizontalRuler.repaint();
		verticalRuler.repaint();
		revalidate();
	}

	/** How many pixels one ruler unit is. */
	double getPixelsPerUnit() {
		// Inches: one unit is the resolution in pixels; centimetres: the resolution divided by
		// 2.54.
		if (rulerUnits == 1)
			return resolution;
		if (rulerUnits == 2)
			return resolution / 2.54;
		return 1;
	}

	/** A ruler along the top or left of the view; a guide is dragged out of it onto the page. */
	class Ruler extends JComponent {
		private static final long serialVersionUID = 1L;
		final boolean horizontal;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
			setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
			setOpaque(true);
			addMouseListener(new java.awt.event.MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// a guide is dragged out of the ruler and dropped on the page
					setCursor(Cursor.getDefaultCursor());
					Guides g = getGuides();
					if (g == null || g.areLocked())
						return;
					// Only a release over the page view makes a guide; elsewhere it is dropped.
					Point p = SwingUtilities.convertPoint(Ruler.this, e.getPoint(), content);
					if (!content.contains(p))
						return;
					Point2D a = transformToAbstract(p);
					if (isConstrainingGuidesToContents()
							&& !new Rectangle2D.Double(0, 0, getContentsWidth(),
									getContentsHeight()).contains(a))
						return;
					// The top ruler makes a horizontal guide at the page y; the left one a
					// vertical guide at the page x.
					if (Ruler.this.horizontal)
						g.addGuide(true, a.getY());
					else
						g.addGuide(false, a.getX());
					// The guides are shown, so the new one is seen at once.
					g.setVisible(true);
					content.repaint();
				}
			});
			addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Ruler.this.horizontal ? Cursor.N_RESIZE_CURSOR
							: Cursor.W_RESIZE_CURSOR));
				}
			});
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			g.setColor(new Color(235, 235, 235));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.darkGray);
			g.setFont(new Font("SansSerif", Font.PLAIN, 9));
			AffineTransform t = getAbstractTransform();
			double m = getMagnification();
			double unit = getPixelsPerUnit();
			// a labelled tick about every 50 screen pixels, at a round number of units
			double step = 1;
			double[] steps = { 1, 2, 5 };
			outer: for (double p = 0.01; p < 100000; p *= 10)
				for (int i = 0; i < steps.length; i++)
					if (steps[i] * p * unit * m >= 50) {
						step = steps[i] * p;
						break outer;
					}
			int length = horizontal ? getWidth() : getHeight();
			// Where page coordinate 0 falls on the screen along this ruler.
			double origin = horizontal ? t.getTranslateX() : t.getTranslateY();
			// The first labelled tick is at or before the start of the ruler, so ticks cover it
			// from its first pixel.
			double first = Math.floor(-origin / (step * unit * m)) * step;
			// Five ticks per step (every 40 units for a step of 200), until past the end of the
			// ruler.
			for (double v = first; ; v += step / 5) {
				double s = origin + v * unit * m;
				if (s > length)
					break;
				// Adding step / 5 over and over drifts, so a tick counts as labelled when within
				// 1e-6 of a whole step.
				boolean major = Math.abs(v / step - Math.round(v / step)) < 1e-6;
				int tick = major ? RULER_SIZE / 2 : RULER_SIZE / 5;
				if (horizontal)
					g.draw(new Line2D.Double(s, RULER_SIZE - tick, s, RULER_SIZE));
				else
					g.draw(new Line2D.Double(RULER_SIZE - tick, s, RULER_SIZE, s));
				if (major) {
					String label = com.t4l.awt.MeasuredDimension2D.roundString(v, 2);
					if (horizontal)
						g.drawString(label, (float) s + 2, 9);
					else
						g.drawString(label, 1, (float) s + 10);
				}
			}
		}
	}

	// ---------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------

	/** The component that shows the page. */
	class ContentPanel extends JPanel implements MouseListener, MouseMotionListener,
			KeyListener {
		private static final long serialVersionUID = 1L;

		ContentPanel() {
			setFocusable(true);
			setBackground(new Color(128, 128, 128));
			addMouseListener(this);
			addMouseMotionListener(this);
			addKeyListener(this);
		}

		/** The page at full size, so that a window packed around the panel shows it whole. */
		public Dimension getPreferredSize() {
			// The page at full size unless a preferred size was set.
			if (isPreferredSizeSet() || canvas == null)
				return super.getPreferredSize();
			return new Dimension(canvas.getWidth(), canvas.getHeight());
		}

		private BufferedImage buffer;

		/**
		 * The page is painted into a buffer of this component's size, so that screen
		 * coordinates (of the controls and of mouse events) are this component's own.
		 */
		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			if (canvas == null || getWidth() <= 0 || getHeight() <= 0)
				return;
			// The buffer is reused while the size stays the same.
			if (buffer == null || buffer.getWidth() != getWidth()
					|| buffer.getHeight() != getHeight())
				buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = buffer.createGraphics();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			AffineTransform screenTransform = new AffineTransform();
			AffineTransform abstractTransform = getAbstractTransform();
			g.setTransform(abstractTransform);
			// The visible part of the page, so members outside it are not painted.
			Rectangle2D bounds = transformToAbstract(new Rectangle2D.Double(0, 0, getWidth(),
					getHeight()));
			paintContents(g, screenTransform, abstractTransform, bounds);
			// The page transform is set again, since painting the page may leave another.
			g.setTransform(abstractTransform);
			paintOverlay(g, screenTransform, abstractTransform);
			g.dispose();
			g0.drawImage(buffer, 0, 0, null);
		}

		void dispatch(AWTEvent e) {
			if (canvas == null)
				return;
			// Key events carry no point; the controls get null then.
			Point2D p = null;
			boolean insideScrollPane = false;
			if (e instanceof MouseEvent) {
				p = transformToAbstract(((MouseEvent) e).getPoint());
				insideScrollPane = getMemberAt(p) instanceof VisualScrollPane;
			}
			// In playback the controls are skipped and every event goes to the listener.
			if (mode != PLAYBACK_MODE) {
				AffineTransform st = new AffineTransform();
				AffineTransform at = getAbstractTransform();
				for (int i = 0; i < controls.length; i++) {
					// The first control to take the event ends it: the others are told it was
					// consumed, and the listener never sees it.
					if (controls[i].processEvent(e, p, VisualCanvasPanel.this, st, at,
							insideScrollPane)) {
						for (int j = 0; j < controls.length; j++)
							if (j != i)
								controls[j].eventWasConsumed(e);
						repaint();
						return;
					}
				}
			}
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				normalListener.mousePressed((MouseEvent) e);
				break;
			case MouseEvent.MOUSE_RELEASED:
				normalListener.mouseReleased((MouseEvent) e);
				break;
			case MouseEvent.MOUSE_CLICKED:
				normalListener.mouseClicked((MouseEvent) e);
				break;
			case MouseEvent.MOUSE_DRAGGED:
				normalListener.mouseDragged((MouseEvent) e);
				break;
			case MouseEvent.MOUSE_MOVED:
				normalListener.mouseMoved((MouseEvent) e);
				break;
			case KeyEvent.KEY_PRESSED:
				normalListener.keyPressed((KeyEvent) e);
				break;
			case KeyEvent.KEY_RELEASED:
				normalListener.keyReleased((KeyEvent) e);
				break;
			case KeyEvent.KEY_TYPED:
				normalListener.keyTyped((KeyEvent) e);
				break;
			}
		}

		public void mouseClicked(MouseEvent e) {
			dispatch(e);
		}

		public void mousePressed(MouseEvent e) {
			dispatch(e);
		}

		public void mouseReleased(MouseEvent e) {
			dispatch(e);
		}

		/**
		 * Enter and exit bypass the controls and reach the listener even with no page shown.
		 */
		public void mouseEntered(MouseEvent e) {
			normalListener.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			normalListener.mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			dispatch(e);
		}

		public void mouseMoved(MouseEvent e) {
			dispatch(e);
		}

		public void keyPressed(KeyEvent e) {
			dispatch(e);
		}

		public void keyReleased(KeyEvent e) {
			dispatch(e);
		}

		public void keyTyped(KeyEvent e) {
			dispatch(e);
		}
	}

	/**
	 * Paints the page and its members; the graphics are in page coordinates.
	 * 
	 * @param bounds the visible part of the page.
	 */
	protected void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) {
		VisualCanvas c = canvas;
		Rectangle2D page = new Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight());
		Paint fill = c.getFill();
		// The chequer shows under a page with no fill or a fill that is not opaque; the fill is
		// only read when active.
		if (!c.isFillActive() || fill.getTransparency() != Paint.OPAQUE) {
			g.setPaint(getCheckerFill(screenTransform, abstractTransform));
			AffineTransform t = g.getTransform();
			// Painted in screen coordinates, so the chequer keeps its size at every zoom.
			g.setTransform(screenTransform);
			g.fill(abstractTransform.createTransformedShape(page));
			g.setTransform(t);
		}
		if (c.isFillActive()) {
			g.setPaint(fill);
			g.fill(page);
		}
		boolean playback = mode == PLAYBACK_MODE;
		for (int i = 0; i < c.getRealChildCount(); i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);
			if (!m.getBounds().intersects(bounds))
				continue;
			boolean painted = false;
			// The first active, visible control that paints the member replaces its normal
			// painting.
			if (!playback)
				for (int k = 0; k < controls.length && !painted; k++)
					if (controls[k].isActive() && controls[k].isVisible())
						painted = controls[k].paint(g, m, this, screenTransform,
								abstractTransform);
			if (!painted) {
				Composite old = g.getComposite();
				if (!playback && isBeingDragged(m))
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dragAlpha));
				m.paint(g, false);
				g.setComposite(old);
			}
			if (!playback)
				normalListener.paint(g, m, this, screenTransform, abstractTransform);
		}
		// The page gets an outline only when it is treated as an object and is selected.
		if (!playback && treatingCanvasAsObject && getSelectionModel() != null
				&& getSelectionModel().contains(new Object[] { c }))
			normalListener.paint(g, c, this, screenTransform, abstractTransform);
	}

	/** Guides, then the controls' and the listener's last pass. */
	void paintOverlay(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (mode == PLAYBACK_MODE)
			return;
		Guides guides = getGuides();
		if (guides != null && guides.areVisible()) {
			AffineTransform t = g.getTransform();
			g.setTransform(screenTransform);
			g.setColor(new Color(0, 170, 255));
			double[] h = guides.getGuides(true);
			for (int i = 0; i < h.length; i++) {
				// Guides are drawn across the whole view, not only over the page.
				Point2D p = abstractTransform.transform(new Point2D.Double(0, h[i]), null);
				g.draw(new Line2D.Double(0, p.getY(), content.getWidth(), p.getY()));
			}
			double[] v = guides.getGuides(false);
			for (int i = 0; i < v.length; i++) {
				Point2D p = abstractTransform.transform(new Point2D.Double(v[i], 0), null);
				g.draw(new Line2D.Double(p.getX(), 0, p.getX(), content.getHeight()));
			}
			g.setTransform(t);
		}
		// Null as the member means the pass over the whole view.
		for (int k = 0; k < controls.length; k++)
			if (controls[k].isActive() && controls[k].isVisible())
				controls[k].paint(g, null, this, screenTransform, abstractTransform);
		normalListener.paint(g, null, this, screenTransform, abstractTransform);
	}

	/** A grey and white chequer, fixed to the screen. */
	TexturePaint getCheckerFill(AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Made once and kept; changing transparentCheckerSize later has no effect while
		// checkerFill is set. A size of 8 gives a 16 by 16 tile, white at the top left and bottom
		// right.
		if (checkerFill == null) {
			int s = transparentCheckerSize;
			BufferedImage bi = new BufferedImage(2 * s, 2 * s, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, 2 * s, 2 * s);
			g.setColor(Color.white);
			g.fillRect(0, 0, s, s);
			g.fillRect(s, s, s, s);
			g.dispose();
			checkerFill = new TexturePaint(bi, new Rectangle(0, 0, 2 * s, 2 * s));
		}
		return checkerFill;
	}

	boolean isBeingDragged(VisualMember m) {
		return normalListener.isMoving(m);
	}

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------

	/** The topmost visible member of the page at the page point, or null. */
	public VisualMember getMemberAt(Point2D p) {
		if (canvas == null || p == null)
			return null;
		// Back to front: the last child is topmost. Hidden members are skipped.
		for (int i = canvas.getRealChildCount() - 1; i >= 0; i--) {
			VisualMember m = (VisualMember) canvas.getChildAt(i);
			if (!m.isVisible())
				continue;
			if (m.contains(p.getX(), p.getY()))
				return m;
			// A point on a control's handle outside the member still counts as on it.
			for (int k = 0; k < controls.length; k++)
				if (controls[k].isActive() && controls[k].contains(m, p, this))
					return m;
		}
		return null;
	}

	/**
	 * Selects all the text of the text box being typed in.
	 * 
	 * @return true if a text box was being edited (and its text was selected).
	 */
	public boolean selectAll() {
		VisualTextBox t = normalListener.getEditingTextBox();
		if (t == null)
			return false;
		t.setSelection(0, t.getTextLength());
		content.repaint();
		return true;
	}

	/** Duplicates the selection through this panel's document editor, offset a little. */
	public boolean duplicateSelection() {
		// Nothing is duplicated while a text box is being typed in.
		if (documentEditor == null || normalListener.getEditingTextBox() != null)
			return false;
		return duplicateSelection(documentEditor, true);
	}

	/**
	 * Adds copies of the selected members of the page shown (in front of everything), as one
	 * edit, and selects them.
	 * 
	 * @param offset true to move the copies 10 pixels right and down.
	 * @return true if something was copied.
	 */
	public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
		if (canvas == null)
			return false;
		Object[] s = docEditor.getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++) {
			// Only direct members of the page shown are copied.
			if (s[i] instanceof VisualMember && ((VisualMember) s[i]).getParent() == canvas) {
				VisualMember m = (VisualMember) ((VisualMember) s[i]).clone();
				if (offset) {
					boolean locked = m.isLocked();
					// Unlocked just for the move, then given its lock state back.
					m.setLocked(false);
					m.translate(10, 10);
					m.setLocked(locked);
				}
				v.add(m);
			}
		}
		if (v.size() == 0)
			return false;
		try {
			AddAction a = new AddAction(docEditor, canvas, (SelectableTreeNode[]) v
					.toArray(new SelectableTreeNode[v.size()]), false, AddAction.TYPE_CLONED);
			docEditor.getActionManager().perform(a);
		} catch (LockedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Shows the contextual menu for a component (null for empty space) at the screen point.
	 * This panel has no menu of its own: subclasses provide it.
	 * 
	 * @return true if a menu is shown.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c, Point mouseLoc) {
		// Nothing is shown here; this only reports whether a menu is already open.
		return isPopupVisible();
	}

	/**
	 * Whether a mouse event should open a contextual menu: the platform's trigger, a right click,
	 * or a control click on the Mac.
	 */
	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
			return true;
		// A control-click on the Mac counts as a right click.
		return com.t4l.OSTricks.usingMac && e.isControlDown()
				&& SwingUtilities.isLeftMouseButton(e);
	}

	/** @return true if a popup menu is showing. */
	public boolean isPopupVisible() {
		// A menu is open when the menu selection path is not empty.
		return MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
	}

	// ---------------------------------------------------------------
	// Playback
	// ---------------------------------------------------------------

	/**
	 * Follows a link as the published site would: another page (also next, previous, first,
	 * last, back and forward) is shown here; addresses and files open in the browser.
	 */
	public void followLink(Object link, String type) {
		if (link == null || canvas == null)
			return;
		if (type == null)
			type = Links.getLinkType(link);
		VisualCanvasGroup group = canvas.getCanvasGroup();
		VisualCanvas target = null;
		if (link instanceof VisualCanvas) {
			target = (VisualCanvas) link;
		} else if (Links.LINK_BACK.equals(type) || Links.LINK_BACK.equals(link)) {
			if (!history.isEmpty()) {
				// Going back puts the current page on the forward history.
				forwardHistory.push(canvas);
				showPage((VisualCanvas) history.pop());
			}
			return;
		} else if (Links.LINK_FORWARD.equals(type) || Links.LINK_FORWARD.equals(link)) {
			if (!forwardHistory.isEmpty()) {
				history.push(canvas);
				showPage((VisualCanvas) forwardHistory.pop());
			}
			return;
		} else if (group != null && Links.isSeriesLinkType(link.toString())) {
			String s = link.toString();
			if (s.equals(Links.LINK_NEXT))
				target = group.getNextCanvas(canvas);
			else if (s.equals(Links.LINK_PREVIOUS))
				target = group.getPreviousCanvas(canvas);
			else if (s.equals(Links.LINK_FIRST))
				target = group.getFirstCanvas();
			else
				target = group.getLastCanvas();
		} else {
			openExternally(link, type);
			return;
		}
		// A link to no page or the page shown changes nothing; any other page is pushed on the
		// history and ends the forward history.
		if (target != null && target != canvas) {
			history.push(canvas);
			forwardHistory.clear();
			showPage(target);
		}
	}

	/** Shows a page, and selects it so the rest of the program follows. */
	void showPage(VisualCanvas c) {
		setCanvas(c);
		if (getSelectionModel() != null)
			getSelectionModel().setSelection(new Object[] { c });
	}

	/** Opens a web address, mail address or file outside the program. */
	void openExternally(Object link, String type) {
		try {
			// Where the platform offers no Desktop, external links do nothing.
			if (!Desktop.isDesktopSupported())
				return;
			Desktop d = Desktop.getDesktop();
			if (link instanceof File) {
				d.open((File) link);
			} else if (Links.LINK_MAILTO.equals(type)) {
				String s = link.toString();
				// The mailto: prefix is added when missing.
				d.mail(new URI(s.startsWith("mailto:") ? s : "mailto:" + s));
			} else {
				String s = Links.formatPlaybackLink(link.toString(), this);
				d.browse(new URI(s));
			}
		} catch (Exception e) {
			// A link that cannot be opened is printed, not thrown.
			e.printStackTrace();
		}
	}
}
