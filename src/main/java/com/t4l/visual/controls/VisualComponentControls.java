package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Something drawn over the members of a canvas panel that the user can work with the mouse:
 * handles to resize or rotate, points of a shape... The panel offers each event to its controls
 * before its own handling, and lets them paint (or paint instead of) each component.
 * <P>
 * Coordinates: "screen" is the panel's content component; "abstract" is the page.
 */
public abstract class VisualComponentControls {
	/**
	 * Both flags start true, and a subclass may turn one off in its constructor.
	 */
	private boolean visible = true;
	private boolean active = true;

	/** Hidden controls neither paint nor take events. */
	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Inactive controls neither paint nor take events. */
	public void setActive(boolean b) {
		active = b;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Paints for a component, with the graphics in abstract coordinates. It is called for each
	 * component, back to front, then once with a null component (to paint over everything).
	 * 
	 * @return true if the component was painted here, so the panel does not paint it.
	 */
	public abstract boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform);

	/** @return true if the abstract point lies on these controls of the component. */
	public abstract boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp);

	/**
	 * Offers a mouse or key event.
	 * 
	 * @param p the event's point in abstract coordinates (null for key events).
	 * @param insideScrollPane true if the point lies on a scroll pane.
	 * @return true if the event was used here, so nothing else acts on it.
	 */
	public abstract boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform,
			boolean insideScrollPane);

	/** Tells these controls that other controls (or the panel) used the event. */
	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * The size of handles in pixels, from the "controlSize" preference (10 unless set) of the
	 * document editor, or of the roaming preferences.
	 */
	public static int getHandleSize(DocumentEditor docEditor) {
		// A null editor, or an editor with no preference manager of its own, falls back to the
		// roaming preferences.
		PreferenceManager p = docEditor == null ? null : docEditor.getPreferenceManager();
		if (p == null)
			p = PreferenceManager.roaming;
		float f = p.getFloat("controlSize", 10);
		// The preference is scaled by 0.7 and rounded half up, so the default 10 gives 7 pixels
		// and 20 gives 14. Anything below 5 is held at the floor of 4.
		return Math.max(4, (int) (f / 10 * 7 + .5f));
	}
}
