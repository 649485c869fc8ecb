/*
 * Lets the user crop one selected VisualMember to a rectangle while the VisualCanvasPanel is in
 * cropping mode. A property listener tracks the panel's mode. On entering the mode it picks the
 * member, gives it a default clip if it has none, and hides the transform controls. A selection
 * change, removal of the clip, or Enter, Delete or Backspace ends the mode. Mouse presses pick one
 * of eight handles, drag the whole crop rectangle, or are passed to the normal listener, and each
 * drag step becomes a SetClipAction. Painting draws the member faded without its clip and then
 * clipped, and an overlay pass rebuilds the screen-space handle shapes that hit testing reads.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.job.BackgroundJobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides rectangular cropping controls.
 * <p>
 * The mode of the VisualCanvasPanel is tracked through property change events: a flag records
 * whether it is in cropping mode, and while it is, the VisualTransformControls are hidden and
 * events not handled here are passed on to the normal listener.
 */
public class VisualCropControls extends VisualComponentControls
implements KeyListener, MouseListener, MouseMotionListener {
	VisualCanvasPanel vcp;
	
	/**
	 * Kept in step with the panel mode by propertyListener; every mouse, key, action and paint
	 * path checks it before doing cropping work.
	 */
	boolean inCroppingMode = false;

	/**
	 * Index of the handle under the cursor while no button is down, or -1; paint draws it light
	 * gray.
	 */
	int indicatedHandle = -1;
	/**
	 * Index of the handle being dragged, or -1; mouseDragged may switch it to the opposite handle
	 * when the pointer crosses the anchor, and mouseReleased resets it.
	 */
	int selectedHandle = -1;
	/**
	 * Looked up from the document editor each time the mode flips, so it is null until the first
	 * flip; every event this class does not handle is passed to it.
	 */
	NormalVCPListener normalVCPListener;
	
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
	public void propertyChange(PropertyChangeEvent e) {
		// Only a flip of the flag does any work, so a repeated "mode" event with the same result
		// changes nothing.
		boolean wasInCroppingMode = inCroppingMode;
		String name = e.getPropertyName();
		if(name.equals("mode")) {
			inCroppingMode = vcp.getMode()==VisualCanvasPanel.CROPPING_MODE;
		}
		if(wasInCroppingMode!=inCroppingMode) {
			// The normal listener is refetched here so that delegation uses whatever the document
			// editor holds when the mode changes.
			normalVCPListener = (NormalVCPListener)vcp.getDocumentEditor().get("normal vcp listener key", null);
			VisualComponentControls vtc[] = vcp.getVisualComponentControls();
			for(int i=0;i<vtc.length;i++) {
				if(vtc[i] instanceof VisualTransformControls) {
					VisualTransformControls t = (VisualTransformControls)vtc[i];
					// Transform controls are hidden while cropping so their handles do not compete
					// with the crop handles, and are shown again on leaving the mode.
					t.setVisible(!inCroppingMode);
				}
			}
			if(inCroppingMode) {
				// Entering the mode needs a member to crop; proofSelection finds it or switches
				// the mode off again.
				proofSelection();
			}
		}
	}
	};
	
	
	/**
	 * The member being cropped; it is set by proofSelection and read by every mouse, action and
	 * paint path.
	 */
	VisualMember theMember = null;

	private PreferenceManager prefs;

	/**
	 * Chooses the member to crop: the leading selection if it is a VisualMember, otherwise the
	 * last VisualMember in the selection array, since the loop keeps overwriting. With none, the
	 * mode is set back to NO_MODE.
	 */
	private void proofSelection() {
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		theMember = null;
		
		if(obj instanceof VisualMember) {
			theMember = (VisualMember)obj;
		}
		if(theMember==null) {
			Object t[] = vcp.getSelectionModel().getSelection();
			for(int i=0;i<t.length;i++) {
				if(t[i] instanceof VisualMember) {
					theMember = (VisualMember)t[i];
				}
			}
		}
		if(theMember==null) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else {
			if(theMember.getClipping()==null) {
				// initialize to the middle 60% of the bounds
				Rectangle2D r = theMember.getBounds(false);
				double x1 = r.getX();
				double y1 = r.getY();
				// For bounds (0, 0, 100, 50) this gives the frame (20, 10, 60, 30), a border of
				// 20% on each side.
				r.setFrame(x1+r.getWidth()*0.2, y1+r.getHeight()*0.2, r.getWidth()*0.6, r.getHeight()*0.6);
				setCropping(r);
				// setCropping swallows a LockedException, so the clip can still be null here; the
				// mode is then left rather than run without a rectangle.
				if(theMember.getClipping()==null) {
					vcp.setMode(VisualCanvasPanel.NO_MODE);
					return;
				}
			}
			vcp.getRepaintable().repaint(theMember);
			// The selection is narrowed to this member. The flag is cleared around the call so
			// the selectionListener does not exit the mode.
			inCroppingMode = false;
			// setSelection fires selectionListener, which would end the mode if the flag were
			// still true.
			vcp.getSelectionModel().setSelection(new Object[] { theMember });
			inCroppingMode = true;
		}
	}
	
	/**
	 * Wraps the rectangle in a polygon and applies it through the action manager as a
	 * SetClipAction; a null rectangle removes the clip. During a mouse gesture eventKey holds the
	 * press time, and outside one it is null. A LockedException is printed and otherwise ignored,
	 * so callers must check the clip themselves.
	 */
	public void setCropping(Rectangle2D r) {
		Polygon2D p = null;
		if(r!=null) {
			p = new Polygon2D.Float();
			p.append(r);
		}
		try {
			SetClipAction action = new SetClipAction(vcp.getDocumentEditor(), theMember, p, false, eventKey);
			vcp.getDocumentEditor().getActionManager().perform(action);
		} catch(LockedException e) {
			e.printStackTrace();
		}
	}

	ChangeListener selectionListener = new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
		// Any selection change made while cropping ends the mode; proofSelection clears the flag
		// around its own change to avoid this.
		if(!inCroppingMode) return;
		vcp.setMode(VisualCanvasPanel.NO_MODE);
	}
	};
	
	ActionListener actionListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
		if(!inCroppingMode) return;
		// Runs after each action the manager reports; if the member's clip has been removed, there
		// is nothing left to crop and the mode ends.
		if(theMember.getClipping()==null) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		}
	}
	};
	
	
	/**
	 * Registers the mode, selection and action listeners on the panel and its document editor; the
	 * preference manager is kept for sizing the handles.
	 */
	public VisualCropControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
		vcp.addPropertyChangeListener(propertyListener);
		vcp.getSelectionModel().addChangeListener(selectionListener);
		prefs = vcp.getDocumentEditor().getPreferenceManager();
		vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
	}

	/**
	 * Member-local position from the previous rectangle drag step; null at the start of a drag, so
	 * the first drag event only records the position.
	 */
	Point2D lastPoint = null;
	/**
	 * Abstract-space location of the latest press, cleared on release.
	 */
	Point2D clickLoc;
	
	
	/**
	 * Drags the cropping rectangle around and resizes it.
	 */
	public void mouseDragged(MouseEvent e) {
		// Set by mousePressed when the press missed both the handles and the crop rectangle, so
		// the whole gesture belongs to the normal listener.
		if(delegating) {
			normalVCPListener.mouseDragged(e);
			return;
		}
		if(draggingCropRect) {
			// Screen point to abstract space, then through the member's inverse transform into the
			// same local space as the clip bounds.
			Point2D p = vcp.transformToAbstract(e.getPoint());
			theMember.getInverseTransform().transform(p, p);
			
			Shape s = theMember.getClipping();
			if(s==null) {
				throw new NullPointerException("The clipping was null.");
			}
			Rectangle2D r = s.getBounds2D();
			if(lastPoint!=null) {
				double dx = p.getX()-lastPoint.getX();
				double dy = p.getY()-lastPoint.getY();
				// The rectangle moves by the local delta and keeps its size; for example, a drag
				// from (5, 5) to (8, 4) shifts it by (3, -1).
				r.setFrame(r.getX()+dx, r.getY()+dy, r.getWidth(), r.getHeight());
				setCropping(r);
			}
			lastPoint = p;
			vcp.getRepaintable().repaint(theMember);
			return;
		}
		// Adding the press offset makes the point follow the exact handle position rather than the
		// spot that was clicked inside the handle.
		Point2D p = new Point2D.Double(e.getPoint().x+dx, e.getPoint().y+dy);
		p = vcp.transformToAbstract(p);
		p = theMember.getInverseTransform().transform(p, p);
		Shape s = theMember.getClipping();
		if(s==null) {
			throw new NullPointerException("The clipping was null.");
		}
		Rectangle2D r = s.getBounds2D();
		
		// the anchor holds the fixed side or corner; when the dragged point crosses over it,
		// the selected handle switches to the opposite one
		Rectangle2D anchor = new Rectangle2D.Float();
		// Corner handles anchor the opposite corner as a zero-size rectangle. Edge handles anchor
		// the whole opposite edge and pin the moving point to that edge's middle, so only one
		// dimension changes. Example for handle 0 with r = (10, 10, 40, 40) and p = (60, 20): p is
		// right of 50 but not below it, so the handle becomes 2. The anchor (50, 50) plus p gives
		// (50, 20, 10, 30), and on the next event handle 2 anchors at (50, 50) again.
		if(selectedHandle==0) {
			anchor.setFrame(r.getX()+r.getWidth(), r.getY()+r.getHeight(), 0, 0);
			if(p.getX()>r.getX()+r.getWidth() && p.getY()>r.getY()+r.getHeight()) {
				selectedHandle = 7;
			} else if(p.getX()>r.getX()+r.getWidth()) {
				selectedHandle = 2;
			} else if(p.getY()>r.getY()+r.getHeight()) {
				selectedHandle = 5;
			}
		} else if(selectedHandle==1) {
			anchor.setFrame(r.getX(), r.getY()+r.getHeight(), 0, 0);
			anchor.add(r.getX()+r.getWidth(), r.getY()+r.getHeight());
			p.setLocation(r.getX()+r.getWidth()/2, p.getY());
			if(p.getY()>r.getY()+r.getHeight()) {
				selectedHandle = 6;
			}
		} else if(selectedHandle==2) {
			anchor.setFrame(r.getX(), r.getY()+r.getHeight(), 0, 0);
			if(p.getX()<r.getX() && p.getY()>r.getY()+r.getHeight()) {
				selectedHandle = 5;
			} else if(p.getX()<r.getX()) {
				selectedHandle = 0;
			} else if(p.getY()>r.getY()+r.getHeight()) {
				selectedHandle = 7;
			}
		} else if(selectedHandle==3) {
			anchor.setFrame(r.getX()+r.getWidth(), r.getY(), 0, 0);
			anchor.add(r.getX()+r.getWidth(), r.getY()+r.getHeight());
			p.setLocation(p.getX(), r.getY()+r.getHeight()/2);
			if(p.getX()>r.getX()+r.getWidth()) {
				selectedHandle = 4;
			}
		} else if(selectedHandle==4) { 
			anchor.setFrame(r.getX(), r.getY(), 0, 0);
			anchor.add(r.getX(), r.getY()+r.getHeight());
			p.setLocation(p.getX(), r.getY()+r.getHeight()/2);
			if(p.getX()<r.getX()) {
				selectedHandle = 3;
			}
		} else if(selectedHandle==5) {
			anchor.setFrame(r.getX()+r.getWidth(), r.getY(), 0, 0);
			if(p.getX()>r.getX()+r.getWidth() && p.getY()<r.getY()) {
				selectedHandle = 2;
			} else if(p.getX()>r.getX()+r.getWidth()) {
				selectedHandle = 7;
			} else if(p.getY()<r.getY()) {
				selectedHandle = 0;
			}
		} else if(selectedHandle==6) {
			anchor.setFrame(r.getX(), r.getY(), 0, 0);
			anchor.add(r.getX()+r.getWidth(), r.getY());
			p.setLocation(r.getX()+r.getWidth()/2, p.getY());
			if(p.getY()<r.getY()) {
				selectedHandle = 1;
			}
		} else if(selectedHandle==7) {
			anchor.setFrame(r.getX(), r.getY(), 0, 0);
			if(p.getX()<r.getX() && p.getY()<r.getY()) {
				selectedHandle = 0;
			} else if(p.getX()<r.getX()) {
				selectedHandle = 5;
			} else if(p.getY()<r.getY()) {
				selectedHandle = 2;
			}
		}
		// Rectangle2D.add grows the anchor to enclose p, so the result always has a non-negative
		// width and height whichever side of the anchor p lies on.
		anchor.add(p);
		setCropping(anchor);
		
		vcp.getRepaintable().repaint(theMember);
	}
	
	public void mouseMoved(MouseEvent e) {
		// Repaints the newly hovered handle, or the old one when the cursor has just left it, so
		// the highlight colour updates.
		int oldIndicatedHandle = indicatedHandle;
		indicatedHandle = getHandle(e);
		
		if(indicatedHandle!=-1) {
			vcp.repaint(handles[indicatedHandle].getBounds());
		} else if(indicatedHandle!=oldIndicatedHandle) {
			vcp.repaint(handles[oldIndicatedHandle].getBounds());
		}
		if(indicatedHandle==-1) {
			// Movement outside every handle still reaches the normal listener, for example for its
			// own hover feedback.
			normalVCPListener.mouseMoved(e);
		}
	}
	
	/**
	 * Finds the position of the handle located at position <TT>e.getPoint()</TT>. If there
	 * is no such handle, returns -1.
	 * 
	 * @param e a mouse event whose position indicates the handle we are testing.
	 * @return the handle corresponding to <TT>e.getPoint()</TT>, or -1 if there is none.
	 */
	public int getHandle(MouseEvent e) {
		// Hit testing uses the raw screen point because paint builds the handle polygons in screen
		// coordinates. The slots stay null until the first overlay paint and are skipped. The
		// lowest index wins if shapes overlap.
		Point p = e.getPoint();
		Point2D p2 = p;
		for(int i=0;i<handles.length;i++) {
			if(handles[i]==null) {
				continue;
			}
			if(handles[i].contains(p2)) {
				return i;
			}
		}
		return -1;
	}
	
	public void mouseClicked(MouseEvent e) {
		// Clicks, enters and exits are always passed through; this class has no use for them.
		normalVCPListener.mouseClicked(e);
	}
	public void mouseEntered(MouseEvent e) {
		normalVCPListener.mouseEntered(e);
	}
	public void mouseExited(MouseEvent e) {
		normalVCPListener.mouseExited(e);
	}


	/**
	 * Gesture state set on press and read on drag and release: whether events go to the normal
	 * listener, the screen offset from the click to the handle's exact position, and whether the
	 * whole rectangle is being moved.
	 */
	boolean delegating = false;
	double dx = 0, dy = 0;

	boolean draggingCropRect = false;

	/**
	 * Remembers whether background jobs were running at the press, so that release only switches
	 * them back on if they were on before.
	 */
	boolean wasBackgroundMonitorActive = false;
	public void mousePressed(MouseEvent e) {
		wasBackgroundMonitorActive = BackgroundJobManager.isActive();
		// Background jobs are switched off for the length of the gesture and restored in
		// mouseReleased.
		BackgroundJobManager.setActive(false);

		draggingCropRect = false;
		delegating = false;
		// The press time tags every SetClipAction of this gesture through setCropping, until
		// release clears it.
		eventKey = new Long(e.getWhen());
		clickLoc = vcp.transformToAbstract(e.getPoint());
		
		selectedHandle = getHandle(e);
		Shape s = theMember.getClipping();
		if(s==null) {
			// A press needs a clip to act on; the mode is normally left once the clip becomes
			// null, so reaching this line means the mode and the clip are out of step.
			throw new NullPointerException("The clipping was null.");
		}
		Rectangle2D r = s.getBounds2D();
		if(selectedHandle!=-1) {
			vcp.repaint(handles[selectedHandle].getBounds());
			Point2D realPoint = new Point2D.Float();
			// The exact member-local point of the chosen handle, following the layout in the
			// handles comment: corners at the rectangle corners, edge handles at the edge
			// midpoints.
			switch(selectedHandle) {
			case 0:
				realPoint.setLocation(r.getX(), r.getY());
				break;
			case 3:
				realPoint.setLocation(r.getX(), r.getY()+r.getHeight()/2);
				break;
			case 5:
				realPoint.setLocation(r.getX(), r.getY()+r.getHeight());
				break;
			case 6:
				realPoint.setLocation(r.getX()+r.getWidth()/2, r.getY()+r.getHeight());
				break;
			case 7:
				realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight());
				break;
			case 4:
				realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight()/2);
				break;
			case 2:
				realPoint.setLocation(r.getX()+r.getWidth(), r.getY());
				break;
			case 1:
				realPoint.setLocation(r.getX()+r.getWidth()/2, r.getY());
				break;
			}
			// remember the offset between the click and the exact handle position
			AffineTransform t = theMember.getTransform();
			// Member-local to abstract space and then to screen. For example, a handle at screen
			// (100, 50) clicked at (103, 48) gives dx = -3 and dy = 2, which mouseDragged adds
			// back.
			t.transform(realPoint, realPoint);
			Point2D p = vcp.transformToScreen(realPoint);
			dx = p.getX()-e.getPoint().x;
			dy = p.getY()-e.getPoint().y;
		} 
		if(selectedHandle==-1) {
			Point2D p = vcp.transformToAbstract(e.getPoint());
			theMember.getInverseTransform().transform(p, p);
			// The hit test uses member-local coordinates, matching the clip bounds; a press inside
			// the rectangle starts a move, and a press outside it goes to the normal listener.
			if(r.contains(p)) {
				lastPoint = p;
				draggingCropRect = true;
			} else {
				delegating = true;
				normalVCPListener.mousePressed(e);
			}
		} else {
			// Clears the hover highlight once a handle is grabbed, repainting the hovered handle
			// only when it differs from the grabbed one, which is repainted above.
			if(indicatedHandle!=-1) {
				if(indicatedHandle!=selectedHandle) {
					vcp.repaint(handles[indicatedHandle].getBounds());
				}
				indicatedHandle = -1;
			}
			delegating = false;
		}
	}
	
	Long eventKey = null;
	
	public void mouseReleased(MouseEvent e) {
		clickLoc = null;
		eventKey = null;
		// Only gestures whose press was delegated send their release on, so the normal listener
		// gets matched press and release pairs.
		if(delegating) normalVCPListener.mouseReleased(e);
		
		if(selectedHandle!=-1) {
			vcp.repaint(handles[selectedHandle].getBounds());
		}
		selectedHandle = -1;
		lastPoint = null;
		
		// restore background monitor
		if(wasBackgroundMonitorActive) {
			BackgroundJobManager.setActive(true);
		}
	}
	
	/**
	 * Returns false for every component and point.
	 */
	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
		return false;
	}
	public void eventWasConsumed(AWTEvent e) {}
	/** Handle indices: 0 upper left, 1 upper middle, 2 upper right, 3 left middle,
	 * 4 right middle, 5 lower left, 6 lower middle, 7 lower right. */
	Polygon2D handles[] = new Polygon2D.Float[8];
	
	/**
	 * Builds the eight handle polygons in screen space from the four transformed corners of the
	 * clip bounds, so they follow any rotation or skew. The hCos/hSin pair points along the top
	 * edge and the vCos/vSin pair points from the lower right to the upper right corner. Upper and
	 * left handles grow outward along those directions, and lower and right handles grow the other
	 * way. Each slot is reset and refilled on every overlay paint.
	 */
	private void calculateHandleShapes(Point2D upperLeft, Point2D upperRight, Point2D lowerLeft, Point2D lowerRight) {
		for(int i=0;i<handles.length;i++) {
			if(handles[i]==null) {
				handles[i] = new Polygon2D.Float();
			}
			handles[i].reset();
		}
		
		Point2D upperMiddle = VisualTransformControls.midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = VisualTransformControls.midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = VisualTransformControls.midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = VisualTransformControls.midpoint(upperRight, lowerRight);
		
		int handleWidth = 0;
		// With the default controlSize of 10 this is (int)(1 + 6.5) = 7 pixels.
		int handleHeight = (int) ((prefs.getFloat("controlSize",10)-0)/10+6.5f);
		
		double w = upperLeft.distance(upperRight);
		double h = upperLeft.distance(lowerLeft);
		float horizontalWidth = handleWidth;
		// handleWidth is 0 at this point, so the corner widths stay 0 unless the edge is under 2
		// pixels, where the clamp also yields 0.
		if(horizontalWidth * 2 > w-2) {
			horizontalWidth = (float)Math.max(0, w/2-1);
		}
		float verticalWidth = handleWidth;
		if(verticalWidth * 2 > h-2) {
			verticalWidth = (float)Math.max(0, h/2-1);
		}
		
		double hAngle = Math.atan2(upperRight.getY()-upperLeft.getY(), upperRight.getX()-upperLeft.getX());
		double vAngle = Math.atan2(upperRight.getY()-lowerRight.getY(), upperRight.getX()-lowerRight.getX());
		
		double hCos = Math.cos(hAngle);
		double hSin = Math.sin(hAngle);
		double vSin = Math.sin(vAngle);
		double vCos = Math.cos(vAngle);
		
		// With zero widths each corner polygon reduces to a square of side handleHeight lying just
		// outside its corner of the rectangle.
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY());
		handles[0].addPoint(upperLeft.getX() + horizontalWidth*hCos, upperLeft.getY() + horizontalWidth*hSin);
		handles[0].addPoint(upperLeft.getX() + horizontalWidth*hCos + handleHeight * vCos, upperLeft.getY() + horizontalWidth*hSin + handleHeight*vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight*hCos + handleHeight * vCos, upperLeft.getY() - handleHeight*hSin + handleHeight*vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight*hCos - verticalWidth * vCos, upperLeft.getY() - handleHeight*hSin - verticalWidth*vSin);
		handles[0].addPoint(upperLeft.getX() - verticalWidth*vCos, upperLeft.getY() - verticalWidth*vSin);
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY());
		
		handles[2].addPoint(upperRight.getX(), upperRight.getY());
		handles[2].addPoint(upperRight.getX() - horizontalWidth*hCos, upperRight.getY() - horizontalWidth*hSin);
		handles[2].addPoint(upperRight.getX() - horizontalWidth*hCos + handleHeight * vCos, upperRight.getY() - horizontalWidth*hSin + handleHeight*vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight*hCos + handleHeight * vCos, upperRight.getY() + handleHeight*hSin + handleHeight*vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight*hCos - verticalWidth * vCos, upperRight.getY() + handleHeight*hSin - verticalWidth*vSin);
		handles[2].addPoint(upperRight.getX() - verticalWidth*vCos, upperRight.getY() - verticalWidth*vSin);
		handles[2].addPoint(upperRight.getX(), upperRight.getY());
		
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY());
		handles[5].addPoint(lowerLeft.getX() + horizontalWidth*hCos, lowerLeft.getY() + horizontalWidth*hSin);
		handles[5].addPoint(lowerLeft.getX() + horizontalWidth*hCos - handleHeight * vCos, lowerLeft.getY() + horizontalWidth*hSin - handleHeight*vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight*hCos - handleHeight * vCos, lowerLeft.getY() - handleHeight*hSin - handleHeight*vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight*hCos + verticalWidth * vCos, lowerLeft.getY() - handleHeight*hSin + verticalWidth*vSin);
		handles[5].addPoint(lowerLeft.getX() + verticalWidth*vCos, lowerLeft.getY() + verticalWidth*vSin);
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY());
		
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY());
		handles[7].addPoint(lowerRight.getX() - horizontalWidth*hCos, lowerRight.getY() - horizontalWidth*hSin);
		handles[7].addPoint(lowerRight.getX() - horizontalWidth*hCos - handleHeight * vCos, lowerRight.getY() - horizontalWidth*hSin - handleHeight*vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight*hCos - handleHeight * vCos, lowerRight.getY() + handleHeight*hSin - handleHeight*vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight*hCos + verticalWidth * vCos, lowerRight.getY() + handleHeight*hSin + verticalWidth*vSin);
		handles[7].addPoint(lowerRight.getX() + verticalWidth*vCos, lowerRight.getY() + verticalWidth * vSin);
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY());
		
		handleWidth = (int) ((prefs.getFloat("controlSize",10)-0)/10+6.5f);
		// Edge handles are centred on the edge midpoints with half-width 3.75 for size 7, and
		// shrink on short edges so they stay clear of the corners. For example, w = 20 gives (20 -
		// 14) / 2 - 2 = 1. When the edge is no longer than two handle sizes, or the half-width is
		// not over 0.5, the polygon stays empty.
		if(w>2*handleWidth) {
			horizontalWidth = (handleWidth + 0.5f)/2;
			if((w-2*handleWidth)/2-2 < handleWidth) {
				horizontalWidth = (float)Math.max(0, (w-2*handleWidth)/2-2);
			}
			
			if(horizontalWidth > 0.5) {
				handles[1].addPoint(upperMiddle.getX() + horizontalWidth*hCos, upperMiddle.getY() + horizontalWidth*hSin);
				handles[1].addPoint(upperMiddle.getX() - horizontalWidth*hCos, upperMiddle.getY() - horizontalWidth*hSin);
				handles[1].addPoint(upperMiddle.getX() - horizontalWidth*hCos + handleHeight * vCos, upperMiddle.getY() - horizontalWidth*hSin + handleHeight*vSin);
				handles[1].addPoint(upperMiddle.getX() + horizontalWidth*hCos + handleHeight * vCos, upperMiddle.getY() + horizontalWidth*hSin + handleHeight*vSin);
				handles[1].addPoint(upperMiddle.getX() + horizontalWidth*hCos, upperMiddle.getY() + horizontalWidth*hSin);
				
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth*hCos, lowerMiddle.getY() + horizontalWidth*hSin);
				handles[6].addPoint(lowerMiddle.getX() - horizontalWidth*hCos, lowerMiddle.getY() - horizontalWidth*hSin);
				handles[6].addPoint(lowerMiddle.getX() - horizontalWidth*hCos - handleHeight * vCos, lowerMiddle.getY() - horizontalWidth*hSin - handleHeight*vSin);
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth*hCos - handleHeight * vCos, lowerMiddle.getY() + horizontalWidth*hSin - handleHeight*vSin);
				handles[6].addPoint(lowerMiddle.getX() + horizontalWidth*hCos, lowerMiddle.getY() + horizontalWidth*hSin);
			}
		}
		if(h>2*handleWidth) {
			verticalWidth = (handleWidth + 0.5f)/2;
			if((h-2*handleWidth)/2-2 < handleWidth) {
				verticalWidth = (float)Math.max(0, (h-2*handleWidth)/2-2);
			}
			if(verticalWidth > 0.5) {
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos, leftMiddle.getY() + verticalWidth*vSin);
				handles[3].addPoint(leftMiddle.getX() - verticalWidth * vCos, leftMiddle.getY() - verticalWidth*vSin);
				handles[3].addPoint(leftMiddle.getX() - verticalWidth * vCos - handleHeight * hCos, leftMiddle.getY() - verticalWidth*vSin - handleHeight*hSin);
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos - handleHeight * hCos, leftMiddle.getY() + verticalWidth*vSin - handleHeight*hSin);
				handles[3].addPoint(leftMiddle.getX() + verticalWidth * vCos, leftMiddle.getY() + verticalWidth*vSin);
				
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos, rightMiddle.getY() + verticalWidth*vSin);
				handles[4].addPoint(rightMiddle.getX() - verticalWidth * vCos, rightMiddle.getY() - verticalWidth*vSin);
				handles[4].addPoint(rightMiddle.getX() - verticalWidth * vCos + handleHeight * hCos, rightMiddle.getY() - verticalWidth*vSin + handleHeight*hSin);
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos + handleHeight * hCos, rightMiddle.getY() + verticalWidth*vSin + handleHeight*hSin);
				handles[4].addPoint(rightMiddle.getX() + verticalWidth * vCos, rightMiddle.getY() + verticalWidth*vSin);
			}
		}
	}
	/**
	 * Non-zero while paint is delegating to the normal listener, so a nested call into paint
	 * returns false instead of delegating again.
	 */
	private int recursionCtr = 0;
	
	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Outside cropping mode this class draws nothing and leaves painting to others.
		if(!inCroppingMode) return false;
		if(c==theMember) {
			Shape clipping = theMember.getClipping();
			// The member is unlocked while painting it without a clip, and its earlier lock state
			// is restored afterwards.
			boolean wasLocked = theMember.isLocked();
			if(clipping!=null) {
	
				theMember.setLocked(false);
				
				// draw the component in its translucent uncropped form
				float f = theMember.getAlpha();
				theMember.setClipping(null);
				// The uncropped image is drawn at 40% of the member's own alpha, so an alpha of 1
				// gives 0.4 and an alpha of 0.5 gives 0.2.
				f *= 0.4f;
				Composite oldComposite = g.getComposite();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
				g.setTransform(abstractTransform);
				theMember.paint(g, false);
				g.setComposite(oldComposite);
				// The clip is restored before the second paint, which draws the member cropped and
				// fully opaque over its faded copy.
				theMember.setClipping(clipping, false);
				theMember.setLocked(wasLocked);
				// draw the member
				theMember.paint(g, false);
				// Returning true tells the panel that the member has been drawn here; with no clip
				// the code falls through to the later cases.
				return true;
			}
		}
		// A null component is the overlay pass, in which the handles are drawn over the member.
		if(c==null && theMember!=null) {
			AffineTransform oldT = g.getTransform();
			g.transform(theMember.getTransform());
			Shape s = theMember.getClipping();
			if(s!=null) {
				Rectangle2D r = s.getBounds2D();
				Point2D p1 = new Point2D.Double(r.getX(), r.getY());
				Point2D p2 = new Point2D.Double(r.getX()+r.getWidth(), r.getY());
				Point2D p3 = new Point2D.Double(r.getX(), r.getY()+r.getHeight());
				Point2D p4 = new Point2D.Double(r.getX()+r.getWidth(), r.getY()+r.getHeight());
				
				// The abstract transform applied after the member transform maps the clip corners
				// from member-local space to screen space.
				AffineTransform t = new AffineTransform(abstractTransform);
				t.concatenate(theMember.getTransform());
				t.transform(p1, p1);
				t.transform(p2, p2);
				t.transform(p3, p3);
				t.transform(p4, p4);
				g.setTransform(screenTransform);
				calculateHandleShapes(p1, p2, p3, p4);
				for(int i=0;i<handles.length;i++) {
					if(handles[i]!=null) {
						// The grabbed handle is drawn gray, the hovered one light gray and the
						// rest white, each with a black outline.
						if(i==selectedHandle) {
							g.setColor(Color.gray);
						} else if(i==indicatedHandle) {
							g.setColor(Color.lightGray);
						} else {
							g.setColor(Color.white);
						}
						g.fill(handles[i]);
						g.setColor(Color.black);
						g.draw(handles[i]);
						
					}
				}
				g.setTransform(oldT);
				return true;
			} 
			return false;
		}
		// Any other component is painted by the normal listener.
		if(recursionCtr>0) return false;
		recursionCtr++;
		boolean b = normalVCPListener.paint(g, c, vcp, screenTransform, abstractTransform);
		recursionCtr--;
		return b;
	}
	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
			AffineTransform screenTransform, AffineTransform abstractTransform, boolean insideScrollPane) {
		return false;
	}
	/**
	 * Enter leaves the mode and keeps the current crop. Delete or Backspace removes the clip and
	 * then leaves. Any other key goes to the normal listener.
	 */
	public void keyPressed(KeyEvent e) {
		if(!inCroppingMode) return;
		if(e.getKeyCode()==KeyEvent.VK_ENTER) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else if(e.getKeyCode()==KeyEvent.VK_DELETE || e.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
			setCropping(null);
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else {
			normalVCPListener.keyPressed(e);
		}
	}
	public void keyReleased(KeyEvent e) {
		// Key releases and typed keys are always passed on, whether or not the panel is in
		// cropping mode.
		normalVCPListener.keyReleased(e);
	}
	public void keyTyped(KeyEvent e) {
		normalVCPListener.keyTyped(e);
	}
}
