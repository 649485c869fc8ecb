/*
 * Supplies an Align submenu whose items move the selected bounded objects so they line up on an
 * edge or centre, or spread evenly along one axis. align computes a dx and dy per object and hands
 * them all to one AlignmentAction, which runs through the current document editor's action
 * manager. The submenu is added to the object menu only when the canvas panel is not in marquee
 * mode and at least two objects are selected, all with bounds and none the canvas. Item enablement
 * is refreshed whenever the document manager reports a ChangeOrderAction.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.resources.Messages;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Aligns and/or distributes the selected objects with each other.
 */
public class AlignmentEditor extends Editor {
	JMenuItem alignLeft, alignRight, alignTop, alignBottom, alignHorizontal, alignVertical, alignCenterHorizontal, alignCenterVertical;
	DocumentManager docManager;
	SelectionModel selectionModel;
	/**
	 * Mode codes for align and the comparator; HORIZONTAL and VERTICAL distribute, the rest align
	 * to the selection's outer bounds.
	 */
	public static int RIGHT = 0, LEFT = 1, TOP = 2, BOTTOM = 3, HORIZONTAL = 4, VERTICAL = 5, CENTERH = 6, CENTERV = 7;

	private void align(int mode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object objs[] = selectionModel.getSelection();
		// An empty selection does nothing.
		if (objs.length < 1) return;
		Rectangle2D rect = MiscAWT.getBounds(objs);
		Rectangle2D cumrect = null;
		double averagespacing = 0;
		double sumoffset = 0;
		// Distribution needs the objects in centre order so each can be placed after its
		// neighbour.
		if (mode == HORIZONTAL || mode == VERTICAL) {
			//Sort the objects from left to right or top to bottom
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);
			// Arrays.asList is backed by objs, so sorting the list reorders the array; toArray
			// then yields the sorted order.
			List list = Arrays.asList(objs);
			Collections.sort(list, comparator);
			objs = list.toArray();
			//Get the average spacing between objects
			cumrect = getCumBounds(objs);
			if (mode == HORIZONTAL) {
				// Gap = free space / number of gaps. Example: width 100 and three objects of width
				// 20 give summed width 60, so each gap is (100-60)/2 = 20. With one object the
				// divisor is 0, but the gap is never used, because only objects after the first
				// move.
				averagespacing = (rect.getWidth() - cumrect.getWidth()) / (objs.length - 1D);
				sumoffset = rect.getMinX();
			} else if (mode == VERTICAL) {
				averagespacing = (rect.getHeight() - cumrect.getHeight()) / (objs.length - 1D);
				sumoffset = rect.getMinY();
			}
		}
		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		Long key = new Long(System.currentTimeMillis());
		for (int i = 0; i < objs.length; i++) {
			double dx = 0D;
			double dy = 0D;
			// Entries without bounds get zero offsets but keep their slot, so dxa and dya stay
			// index-matched with objs.
			if (objs[i] instanceof HasBounds) {
				HasBounds obj = (HasBounds) objs[i];
				Rectangle2D r = obj.getBounds();
				// Edge and centre modes move each object by its distance to the same edge of the
				// whole selection. Example for RIGHT: selection maxX 200 and object maxX 150 give
				// dx = 50.
				if (mode == RIGHT)
					dx = rect.getMaxX() - r.getMaxX();
				else if (mode == LEFT)
					dx = rect.getMinX() - r.getMinX();
				else if (mode == BOTTOM)
    				dy = rect.getMaxY() - r.getMaxY();
				else if (mode == TOP)
	    			dy = rect.getMinY() - r.getMinY();
				else if (mode == CENTERH)
    				dx = rect.getCenterX() - r.getCenterX();
				else if (mode == CENTERV)
    				dy = rect.getCenterY() - r.getCenterY();
				else if (mode == HORIZONTAL) {
					// The first object stays where it is; each later one starts after the previous
					// object's width plus the gap. Example: left 0, gap 20, widths 20 put the
					// second at 40 and the third at 80.
					if (i > 0) {
						Rectangle2D prect = ((HasBounds) objs[i - 1]).getBounds();
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - r.getMinX();
					}
				}
				else if (mode == VERTICAL) {
					if (i > 0) {
						Rectangle2D prect = ((HasBounds) objs[i - 1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - r.getMinY();
					}
				}
			}
			dxa[i] = dx;
			dya[i] = dy;
		}
		// Any exception from building or performing the action is discarded without notice.
		try {
			AlignmentAction ta = new AlignmentAction(docEditor, objs, dxa, dya, key);
			docEditor.getActionManager().perform(ta);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sums the x, y, width and height of every bounded object. align reads only the summed width
	 * and height, as the total space the objects occupy.
	 */
	private Rectangle2D getCumBounds(Object objs[]) {
		double x = 0D;
		double y = 0D;
		double w = 0D;
		double h = 0D;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof HasBounds) {
				Rectangle2D r = ((HasBounds) objs[i]).getBounds();
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
			}
		}
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Items are told apart by object identity against the fields, so each item maps to exactly one
	 * mode.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == alignLeft) {
				align(LEFT);
			} else if (src == alignRight) {
				align(RIGHT);
			} else if (src == alignTop) {
				align(TOP);
			} else if (src == alignBottom) {
				align(BOTTOM);
			} else if (src == alignHorizontal) {
				align(HORIZONTAL);
			} else if (src == alignVertical) {
				align(VERTICAL);
			} else if (src == alignCenterHorizontal) {
				align(CENTERH);
			} else if (src == alignCenterVertical) {
				align(CENTERV);
			}
		}
	};

	/**
	 * All eight items are built once; updateObjectMenu adds these same instances to each new
	 * submenu.
	 */
	public AlignmentEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		alignLeft = makeMenuItem(Messages.getString("AlignmentEditor.Left"), null); //$NON-NLS-1$
		alignRight = makeMenuItem(Messages.getString("AlignmentEditor.Right"), null); //$NON-NLS-1$
		alignTop = makeMenuItem(Messages.getString("AlignmentEditor.Top"), null); //$NON-NLS-1$
		alignBottom = makeMenuItem(Messages.getString("AlignmentEditor.Bottom"), null); //$NON-NLS-1$
		alignCenterVertical = makeMenuItem(Messages.getString("AlignmentEditor.CenterH"), null); //$NON-NLS-1$
		alignCenterHorizontal = makeMenuItem(Messages.getString("AlignmentEditor.CenterV"), null); //$NON-NLS-1$
		alignHorizontal = makeMenuItem(Messages.getString("AlignmentEditor.DistributeH"), null); //$NON-NLS-1$
		alignVertical = makeMenuItem(Messages.getString("AlignmentEditor.DistributeV"), null); //$NON-NLS-1$
		alignLeft.addActionListener(actionListener);
		alignRight.addActionListener(actionListener);
		alignTop.addActionListener(actionListener);
		alignBottom.addActionListener(actionListener);
		alignHorizontal.addActionListener(actionListener);
		alignVertical.addActionListener(actionListener);
		alignCenterHorizontal.addActionListener(actionListener);
		alignCenterVertical.addActionListener(actionListener);

		// Reorders reported by the document manager refresh which items are enabled.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * Hidden in marquee mode, with fewer than two selected objects, or when acceptsObject rejects
	 * any selected object.
	 */
	public boolean shouldShow() {
		if (docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame()).getVisualCanvasPanel();
			if (vcp != null) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE)
					return false;
			}
		}
		Object[] selection = getSelection();
		if (selection.length < 2)
			return false;
		for (int i = 0; i < selection.length; i++) {
			if (!acceptsObject(selection[i]))
				return false;
		}
		return true;
	}

	public boolean acceptsObject(Object obj) {
		// The canvas is refused even if it has bounds.
		if (obj instanceof VisualCanvas)
			return false;
		return (obj instanceof HasBounds);
	}

	public JPanel getPanel() {
		return null;
	}
	public void updatePanel() {
		Object obj[] = selectionModel.getSelection();
		// Items are enabled only when more than one object is selected.
		boolean enable = obj.length > 1;
		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);
	}

	/**
	 * A separator is added only when the menu already has items; the two distribute items sit
	 * below their own separator.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		JMenu amenu = new JMenu(Messages.getString("AlignmentEditor.Align")); //$NON-NLS-1$
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		objectMenu.add(amenu);
	}

	/**
	 * Orders by centre x or centre y according to the mode. Pairs where either object lacks bounds
	 * compare equal, and so does everything under any other mode, since both centres then stay 0.
	 */
	class HasBoundsComparator implements Comparator {
		private int cmode = HORIZONTAL;
		public void setMode(int cmode) {
			this.cmode = cmode;
		}

		public int compare(Object first, Object second) {
			if (first instanceof HasBounds && second instanceof HasBounds) {
				double ca = 0D;
				double cb = 0D;
				if (cmode == HORIZONTAL) {
					ca = ((HasBounds) first).getCenter().getX();
					cb = ((HasBounds) second).getCenter().getX();
				} else if (cmode == VERTICAL)
				{
					ca = ((HasBounds) first).getCenter().getY();
					cb = ((HasBounds) second).getCenter().getY();
				}
				if (ca < cb)
					return -1;
				else if (ca > cb)
					return 1;
				else
					return 0;
			}
			return 0;
		}
	}

}
