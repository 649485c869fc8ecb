/*
 * Turns mouse and key events on one canvas panel into selection changes, panning, zooming, marquee
 * selection, shape drawing, typing in text boxes and undoable edits. A press sets pressPoint and,
 * by mode, starts a marquee, a new shape rectangle or a move through startMove, which snapshots
 * the geometry of each movable member. Each drag restores that snapshot and translates by the
 * whole offset from the press; the release closes the marquee or shape, or records the move as one
 * SetGeometryAction, then clears the drag state. Typing is tracked by typedIn and textBefore:
 * startEditing records the text, and stopEditing turns a changed text into a SetTextAction. paint
 * draws outlines in the pass for each component, and the marquee, shape and caret in the pass with
 * a null component.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.Guides;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetGeometryAction;
import com.t4l.visual.action.SetTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * What the mouse and keys do on a canvas panel when no controls take them: click to select
 * (shift adds or removes), drag to move the selection (or, on empty space, to select with a
 * marquee), double click a text box to type in it, Delete to remove the selection, arrows to
 * nudge it; in shape mode a drag draws a new shape; in playback mode a click follows a link.
 * It also paints the outlines of the selection and the marquee.
 */
public class NormalVCPListener implements MouseListener, MouseMotionListener, KeyListener {
	/**
	 * The panel whose events this listener handles; it supplies the canvas, mode, selection model
	 * and coordinate transforms.
	 */
	final VisualCanvasPanel vcp;

	/** Where the press was, in abstract coordinates; null when no drag is under way. */
	Point2D pressPoint;
	/**
	 * The previous drag point; only MOVE_MODE uses it, to pan by the step between two events.
	 */
	Point2D lastPoint;
	/** The members moved by the drag, their geometry and their page bounds before it. */
	VisualMember[] moving;
	/**
	 * One row per moving member, holding its values in the order of SetGeometryAction.KEYS; each
	 * drag step restores these before translating, so offsets never pile up.
	 */
	Object[][] movingBefore;
	/**
	 * The union of the moving members' bounds at the press; snapping and keeping within the page
	 * act on this box as a whole.
	 */
	Rectangle2D startBounds;
	/**
	 * Non-null only during a marquee drag; it is also drawn by paint.
	 */
	Rectangle2D marquee;
	/**
	 * Non-null only while a shape is dragged out in SHAPE_MODE.
	 */
	Rectangle2D newShape;
	/** The text box being typed in and its text when the typing began. */
	VisualTextBox typedIn;
	/**
	 * Compared with the box's text in stopEditing to decide whether an edit is recorded.
	 */
	String textBefore;

	public NormalVCPListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	SelectionModel getSelectionModel() {
		return vcp.getSelectionModel();
	}

	DocumentEditor getDocumentEditor() {
		return vcp.getDocumentEditor();
	}

	/** The text box being typed in, or null. */
	public VisualTextBox getEditingTextBox() {
		// A text box inside a scroll pane is selected through the pane, so the pane's first child
		// is checked instead.
		Object o = getSelectionModel() == null ? null : getSelectionModel().getLeadingSelection();
		if (o instanceof VisualScrollPane)
			o = ((VisualScrollPane) o).getChildAt(0);
		if (o instanceof VisualTextBox && ((VisualTextBox) o).isEditing())
			return (VisualTextBox) o;
		return null;
	}

	/** Starts typing in a text box. */
	public void startEditing(VisualTextBox t) {
		// The typing in a previous box is recorded first, before textBefore is overwritten.
		stopEditing();
		textBefore = t.getText();
		typedIn = t;
		t.setEditing(true);
	}

	/**
	 * Stops typing in any text box of the page; the typing becomes one undoable edit.
	 */
	public void stopEditing() {
		if (typedIn != null) {
			// typedIn is cleared before the edit is performed, so a second call made meanwhile
			// finds nothing left to record.
			VisualTextBox t = typedIn;
			typedIn = null;
			t.setEditing(false);
			// Unchanged text makes no edit; the SetTextAction reads the box's current text as its
			// after state.
			if (!t.getText().equals(textBefore) && getDocumentEditor() != null) {
				try {
					getDocumentEditor().getActionManager().perform(
							new SetTextAction(getDocumentEditor(), t, textBefore));
				} catch (LockedException ex) {
					ex.printStackTrace();
				}
			}
		}
		VisualCanvas c = vcp.getCanvas();
		if (c == null)
			return;
		// Also ends editing on any other text box of the page, including ones not started through
		// startEditing.
		for (int i = 0; i < c.getRealChildCount(); i++) {
			Object o = c.getChildAt(i);
			if (o instanceof VisualScrollPane)
				o = ((VisualScrollPane) o).getChildAt(0);
			if (o instanceof VisualTextBox && ((VisualTextBox) o).isEditing())
				((VisualTextBox) o).setEditing(false);
		}
	}

	/** Stops the typing when its text box is no longer the one selected. */
	public void selectionChanged() {
		// getEditingTextBox follows the leading selection, so once another object leads it no
		// longer returns typedIn.
		if (typedIn != null && getEditingTextBox() != typedIn)
			stopEditing();
	}

	/** The selected members that may move (unlocked, on this page). */
	VisualMember[] getMovableSelection() {
		Vector v = new Vector();
		Object[] s = getSelectionModel().getSelection();
		// Only direct children of this page count, so locked members, members of other pages and
		// members nested inside groups are left out.
		for (int i = 0; i < s.length; i++)
			if (s[i] instanceof VisualMember && !((VisualMember) s[i]).isLocked()
					&& ((VisualMember) s[i]).getParent() == vcp.getCanvas())
				v.add(s[i]);
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	// ---------------------------------------------------------------
	// Mouse
	// ---------------------------------------------------------------

	public void mousePressed(MouseEvent e) {
		// Focus goes to the content panel so the following key events reach this listener.
		vcp.getContentPanel().requestFocus();
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualMember hit = vcp.getMemberAt(p);
		// The popup check comes before the mode checks, so the context menu works in every mode.
		if (VisualCanvasPanel.isPopupTrigger(e)) {
			vcp.showContextualMenu(vcp.getMode(), hit, e.getPoint());
			return;
		}
		int mode = vcp.getMode();
		if (mode == VisualCanvasPanel.PLAYBACK_MODE)
			return;
		if (mode == VisualCanvasPanel.ZOOM_IN_MODE) {
			// Zooms around the pressed point: shift halves the magnification, otherwise it
			// doubles.
			vcp.zoom(e.isShiftDown() ? .5 : 2, p);
			return;
		}
		// pressPoint is set only past this point, so popup, playback and zoom presses start no
		// drag.
		pressPoint = p;
		lastPoint = p;
		if (mode == VisualCanvasPanel.SHAPE_MODE) {
			newShape = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
			return;
		}
		// In MOVE_MODE the drag pans the view; selection is left alone.
		if (mode == VisualCanvasPanel.MOVE_MODE)
			return;
		VisualTextBox editing = getEditingTextBox();
		if (editing != null) {
			Object lead = getSelectionModel().getLeadingSelection();
			// A press on the box being typed in keeps the typing going and starts no move.
			if (hit == lead || hit == editing)
				return;
			stopEditing();
		}
		SelectionModel s = getSelectionModel();
		// A press on empty space selects the page itself unless shift is held, so a shift-marquee
		// adds to the current selection.
		if (hit == null) {
			if (!e.isShiftDown()) {
				VisualCanvas c = vcp.getCanvas();
				s.setSelection(c == null ? new Object[0] : new Object[] { c });
			}
			if (VisualCanvasPanel.ADD_MARQUEE_LISTENER) {
				marquee = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
				vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
			}
			return;
		}
		Object[] one = new Object[] { hit };
		// Shift toggles the hit member; an unshifted press on an already selected member keeps the
		// whole selection so all of it drags, and only makes the hit member lead.
		if (e.isShiftDown()) {
			if (s.contains(one))
				s.removeObjects(one);
			else
				s.addObjects(one);
		} else if (!s.contains(one)) {
			s.setSelection(one);
		} else {
			s.setLeadingSelection(hit);
		}
		// Runs even after shift removed the hit member; the drag then moves whatever remains
		// selected.
		startMove();
	}

	/** @return true if the member is being moved by a drag. */
	public boolean isMoving(VisualMember m) {
		VisualMember[] mv = moving;
		// Outside a drag this is false even if moving still holds members.
		if (mv == null || pressPoint == null)
			return false;
		for (int i = 0; i < mv.length; i++)
			if (mv[i] == m)
				return true;
		return false;
	}

	/** Takes note of the selection's geometry and bounds before it moves. */
	void startMove() {
		moving = getMovableSelection();
		movingBefore = new Object[moving.length][];
		// With no movable members startBounds stays null; mouseDragged returns on the empty array
		// before reading it.
		startBounds = null;
		for (int i = 0; i < moving.length; i++) {
			movingBefore[i] = SetGeometryAction.getGeometry(moving[i]);
			Rectangle2D b = moving[i].getBounds();
			if (startBounds == null)
				startBounds = b;
			else
				startBounds.add(b);
		}
	}

	public void mouseDragged(MouseEvent e) {
		// Presses that set no pressPoint (popup, playback, zoom) make drags do nothing.
		if (pressPoint == null)
			return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		int mode = vcp.getMode();
		if (mode == VisualCanvasPanel.MOVE_MODE) {
			Point2D c = vcp.getCenter();
			// Subtracting the step makes the content follow the pointer; lastPoint is recomputed
			// after setCenter because the same screen point now maps to a different abstract
			// point.
			vcp.setCenter(new Point2D.Double(c.getX() - (p.getX() - lastPoint.getX()), c.getY()
					- (p.getY() - lastPoint.getY())));
			lastPoint = vcp.transformToAbstract(e.getPoint());
			return;
		}
		if (marquee != null) {
			// rectangle() normalises the corners, so a marquee can be dragged in any direction.
			marquee = rectangle(pressPoint, p);
			vcp.repaint();
			return;
		}
		if (newShape != null) {
			newShape = rectangle(pressPoint, p);
			if (e.isShiftDown()) {
				// Shift makes a square of the larger side: a 30 by 12 drag becomes 30 by 30 from
				// the same top-left corner.
				double d = Math.max(newShape.getWidth(), newShape.getHeight());
				newShape.setFrame(newShape.getX(), newShape.getY(), d, d);
			}
			vcp.repaint();
			return;
		}
		if (moving == null || moving.length == 0)
			return;
		// The offset is measured from the press, not the last event; with the snapshot restored
		// below, each step places the members absolutely.
		double dx = p.getX() - pressPoint.getX(), dy = p.getY() - pressPoint.getY();
		// the moved members keep within the page, and their edges snap to the guides
		Rectangle2D b = startBounds;
		VisualCanvas c = vcp.getCanvas();
		if (c != null) {
			Guides g = c.getGuides();
			if (g.areVisible() && g.isGuideSnapOn()) {
				// The snap tolerance is 5 screen pixels in abstract units, e.g. 2.5 at
				// magnification 2; the .01 floor avoids dividing by zero.
				double tol = 5 / Math.max(.01, vcp.getMagnification());
				// Only the left and top edges of the union box are snapped.
				double sx = g.snap(b.getX() + dx, false, tol);
				dx = sx - b.getX();
				double sy = g.snap(b.getY() + dy, true, tol);
				dy = sy - b.getY();
			}
			// At least one unit of the union box stays on the page: for x from 10 to 50 on a page
			// 600 wide, dx is kept within -49 and 589.
			if (c.isConstrainingChildren()) {
				dx = Math.max(dx, -b.getMaxX() + 1);
				dx = Math.min(dx, c.getWidth() - b.getX() - 1);
				dy = Math.max(dy, -b.getMaxY() + 1);
				dy = Math.min(dy, c.getHeight() - b.getY() - 1);
			}
		}
		for (int i = 0; i < moving.length; i++) {
			// Restoring the snapshot before translating keeps every step relative to the press.
			for (int k = 0; k < SetGeometryAction.KEYS.length; k++)
				moving[i].setValue(SetGeometryAction.KEYS[k], movingBefore[i][k]);
			moving[i].translate(dx, dy);
		}
		lastPoint = p;
		vcp.repaint();
	}

	/**
	 * Returns the rectangle spanned by two corners with a non-negative width and height.
	 */
	static Rectangle2D rectangle(Point2D a, Point2D b) {
		return new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()));
	}

	public void mouseReleased(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (VisualCanvasPanel.isPopupTrigger(e)) {
			vcp.showContextualMenu(vcp.getMode(), vcp.getMemberAt(p), e.getPoint());
			// Clearing pressPoint ends any drag so later motion moves nothing.
			pressPoint = null;
			return;
		}
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			VisualMember hit = vcp.getMemberAt(p);
			// Climbs to enclosing members until one with a link is found, so a click inside a
			// linked group follows the group's link.
			while (hit != null && hit.getLink() == null
					&& hit.getParent() instanceof VisualMember)
				hit = (VisualMember) hit.getParent();
			if (hit != null && hit.getLink() != null)
				vcp.followLink(hit.getLink(), hit.getLinkType());
			return;
		}
		if (pressPoint == null)
			return;
		if (marquee != null) {
			Rectangle2D r = marquee;
			marquee = null;
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			// A click without dragging leaves the selection that the press set.
			if (r.getWidth() > 0 || r.getHeight() > 0) {
				Vector v = new Vector();
				VisualCanvas c = vcp.getCanvas();
				for (int i = 0; c != null && i < c.getRealChildCount(); i++) {
					// Each real child of the page is treated as a VisualMember; visible ones whose
					// outline touches the marquee are chosen.
					VisualMember m = (VisualMember) c.getChildAt(i);
					if (m.isVisible() && m.getOutline().intersects(r))
						v.add(m);
				}
				if (v.size() > 0) {
					// Shift adds the touched members; otherwise they replace the selection.
					if (e.isShiftDown())
						getSelectionModel().addObjects(v.toArray());
					else
						getSelectionModel().setSelection(v.toArray());
				}
			}
			vcp.repaint();
		} else if (newShape != null) {
			Rectangle2D r = newShape;
			newShape = null;
			// Rectangles under 2 by 2, such as a plain click, make no shape.
			if (r.getWidth() >= 2 && r.getHeight() >= 2)
				vcp.addShape(r);
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else if (moving != null && moving.length > 0) {
			try {
				// The members have already moved; the action takes their current geometry as its
				// after state, and isChange keeps a click without movement from becoming an edit.
				SetGeometryAction a = new SetGeometryAction(getDocumentEditor(), moving,
						movingBefore);
				if (a.isChange())
					getDocumentEditor().getActionManager().perform(a);
			} catch (LockedException ex) {
				ex.printStackTrace();
			}
		}
		// Clearing these ends the drag, so isMoving returns false afterwards.
		pressPoint = null;
		moving = null;
		movingBefore = null;
	}

	public void mouseClicked(MouseEvent e) {
		// Only double clicks in NO_MODE start typing.
		if (e.getClickCount() != 2 || vcp.getMode() != VisualCanvasPanel.NO_MODE)
			return;
		VisualMember hit = vcp.getMemberAt(vcp.transformToAbstract(e.getPoint()));
		Object box = hit;
		// A scroll pane is unwrapped to its text box, and a locked box cannot be typed in.
		if (box instanceof VisualScrollPane)
			box = ((VisualScrollPane) box).getChildAt(0);
		if (box instanceof VisualTextBox && !((VisualTextBox) box).isLocked()) {
			startEditing((VisualTextBox) box);
			vcp.repaint();
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualMember hit = vcp.getMemberAt(p);
		// The first matching case wins: playback links, shape mode, move mode, the box being typed
		// in, then any unlocked member.
		Cursor c = Cursor.getDefaultCursor();
		int mode = vcp.getMode();
		if (mode == VisualCanvasPanel.PLAYBACK_MODE) {
			while (hit != null && hit.getLink() == null && hit.getParent() instanceof VisualMember)
				hit = (VisualMember) hit.getParent();
			if (hit != null && hit.getLink() != null)
				c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		} else if (mode == VisualCanvasPanel.SHAPE_MODE) {
			c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		} else if (mode == VisualCanvasPanel.MOVE_MODE) {
			c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		} else if (hit != null && getEditingTextBox() != null
				&& (hit == getSelectionModel().getLeadingSelection())) {
			c = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		} else if (hit != null && !hit.isLocked()) {
			c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		}
		vcp.getContentPanel().setCursor(c);
	}

	// ---------------------------------------------------------------
	// Keys
	// ---------------------------------------------------------------

	public void keyPressed(KeyEvent e) {
		// Playback mode ignores keys entirely.
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return;
		VisualTextBox t = getEditingTextBox();
		int code = e.getKeyCode();
		// While a box is being typed in, every key goes to editText, and keys it does not handle
		// are left unconsumed.
		if (t != null) {
			editText(t, e);
			return;
		}
		if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) {
			deleteSelection();
			e.consume();
		} else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT
				|| code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
			// Shift nudges by 10 units instead of 1.
			double d = e.isShiftDown() ? 10 : 1;
			double dx = code == KeyEvent.VK_LEFT ? -d : code == KeyEvent.VK_RIGHT ? d : 0;
			double dy = code == KeyEvent.VK_UP ? -d : code == KeyEvent.VK_DOWN ? d : 0;
			nudge(dx, dy);
			e.consume();
		} else if (code == KeyEvent.VK_ESCAPE && vcp.getMode() != VisualCanvasPanel.NO_MODE) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		}
	}

	/** Moves the selection as one undoable edit. */
	public void nudge(double dx, double dy) {
		// startMove snapshots the movable selection first; the members are then translated
		// directly and SetGeometryAction reads that state as its after values.
		startMove();
		if (moving.length == 0)
			return;
		for (int i = 0; i < moving.length; i++)
			moving[i].translate(dx, dy);
		try {
			getDocumentEditor().getActionManager().perform(
					new SetGeometryAction(getDocumentEditor(), moving, movingBefore));
		} catch (LockedException ex) {
			ex.printStackTrace();
		}
		// Cleared so no later isMoving call sees this nudge as a drag.
		moving = null;
		movingBefore = null;
		vcp.repaint();
	}

	/** Removes the selected members (not locked ones) as one undoable edit. */
	public void deleteSelection() {
		// Only unlocked members directly on this page are removed.
		VisualMember[] m = getMovableSelection();
		if (m.length == 0)
			return;
		try {
			getDocumentEditor().getActionManager().perform(
					new RemoveAction(getDocumentEditor(), m));
			VisualCanvas c = vcp.getCanvas();
			// The page becomes the selection so the removed members are no longer selected; this
			// is skipped if the removal throws.
			getSelectionModel().setSelection(c == null ? new Object[0] : new Object[] { c });
		} catch (LockedException ex) {
			ex.printStackTrace();
		}
	}

	void editText(VisualTextBox t, KeyEvent e) {
		// sel[0] is the caret or range start and sel[1] the range end, -1 when there is no range.
		int[] sel = t.getSelection();
		int caret = sel[0];
		int len = t.getTextLength();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_BACK_SPACE:
			// With no range, the character before the caret is selected so replaceSelection
			// deletes it; at position 0 nothing is selected first.
			if (sel[1] == -1 && caret > 0)
				t.setSelection(caret - 1, caret);
			t.replaceSelection("");
			break;
		case KeyEvent.VK_DELETE:
			if (sel[1] == -1 && caret < len)
				t.setSelection(caret, caret + 1);
			t.replaceSelection("");
			break;
		case KeyEvent.VK_LEFT:
			// Without a range the caret moves one left, floored at 0; with a range it collapses to
			// the range start.
			t.setSelection(Math.max(0, caret - (sel[1] == -1 ? 1 : 0)), -1);
			break;
		case KeyEvent.VK_RIGHT:
			// Without a range the caret moves one right, capped at the text length; with a range
			// it collapses to the range end.
			t.setSelection(sel[1] == -1 ? Math.min(len, caret + 1) : sel[1], -1);
			break;
		case KeyEvent.VK_HOME:
			t.setSelection(0, -1);
			break;
		case KeyEvent.VK_END:
			t.setSelection(len, -1);
			break;
		case KeyEvent.VK_ENTER:
			t.replaceSelection("\n");
			break;
		case KeyEvent.VK_ESCAPE:
			stopEditing();
			break;
		default:
			// Returning here leaves other keys unconsumed, so keyTyped can still insert their
			// characters.
			return;
		}
		e.consume();
		vcp.repaint();
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		VisualTextBox t = getEditingTextBox();
		char ch = e.getKeyChar();
		// Control characters, DEL (127) and shortcut combinations are not inserted; Ctrl+C, for
		// example, types nothing.
		if (t == null || ch == KeyEvent.CHAR_UNDEFINED || ch < ' ' || ch == 127 || e.isControlDown()
				|| e.isMetaDown())
			return;
		t.replaceSelection(String.valueOf(ch));
		e.consume();
		vcp.repaint();
	}

	// ---------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------

	/**
	 * Paints the outline of each selected member (with the component) and the marquee, the
	 * shape being drawn and the text caret (in the last pass, with a null component).
	 * 
	 * @return false: the component itself is always painted by the panel.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Playback shows no selection, marquee or caret.
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE)
			return false;
		// The transform is restored at the end so later painting is unaffected.
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		if (c == null) {
			// Only one of marquee and newShape is set at a time; either is drawn dashed.
			Rectangle2D r = marquee != null ? marquee : newShape;
			if (r != null) {
				g.setColor(Color.black);
				g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
						new float[] { 4, 4 }, 0));
				g.draw(abstractTransform.createTransformedShape(r));
			}
			VisualTextBox t = getEditingTextBox();
			if (t != null) {
				Rectangle2D b = t.getBounds(true);
				g.setColor(Color.blue);
				g.setStroke(new BasicStroke(1));
				g.draw(abstractTransform.createTransformedShape(b));
				Shape caret = t.getCaretShape();
				if (caret != null) {
					// The caret shape is in the box's own coordinates, so the box's transform is
					// concatenated onto the page transform before filling.
					g.setColor(new Color(0, 0, 255, 110));
					AffineTransform tt = new AffineTransform(abstractTransform);
					tt.concatenate(t.getTransform());
					g.fill(tt.createTransformedShape(caret));
				}
			}
		} else if (c instanceof VisualMember && getSelectionModel() != null
				&& getSelectionModel().contains(new Object[] { c }) && vcp.isDrawingOutline(c)) {
			VisualMember m = (VisualMember) c;
			Shape s = abstractTransform.createTransformedShape(m.getOutline());
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
					new float[] { 3, 3 }, 0));
			// Two dash passes offset by 3 alternate white (red if locked) and black, so the
			// outline shows on light and dark content alike.
			g.setColor(m.isLocked() ? Color.red : Color.white);
			g.draw(s);
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
					new float[] { 3, 3 }, 3));
			g.setColor(Color.black);
			g.draw(s);
		}
		g.setTransform(old);
		return false;
	}
}
