package com.t4l.visual.swing;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/**
 * A canvas panel that takes drops: files, images, text and members dropped on the page are
 * added to it where they are dropped (as one undoable edit), and an image dropped on an image
 * that accepts it (see <code>isDropFillable()</code>) replaces that image's picture.
 */
public class DroppableVisualCanvasPanel extends VisualCanvasPanel implements DropTargetListener {
	private static final long serialVersionUID = 1L;

	private boolean dropEnabled = true;

	public DroppableVisualCanvasPanel(DocumentEditor documentEditor) {
		super(documentEditor);
		// The drop target is on the content panel, so drop locations are in its coordinates, which
		// is what transformToAbstract() expects.
		new DropTarget(getContentPanel(), DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	public boolean isDropEnabled() {
		return dropEnabled;
	}

	public void setDropEnabled(boolean b) {
		dropEnabled = b;
	}

	/**
	 * Turns dropped objects into members (not yet added to the page).
	 * 
	 * @param p where they were dropped, on the screen; may be null.
	 * @return the members; null or empty if nothing is left to add.
	 * @throws Exception if an object cannot be read.
	 */
	public VisualMember[] drop(Object[] obj, Point p) throws Exception {
		// The default ignores the drop point.
		return VisualMember.createVisualMember(obj, null);
	}

	/** Drops one object (an array is taken as its elements). */
	public VisualMember[] drop(Object obj, Point p) throws Exception {
		if (obj instanceof Object[])
			return drop((Object[]) obj, p);
		// A dropped list is taken as its elements, like an array.
		if (obj instanceof List)
			return drop(((List) obj).toArray(), p);
		return drop(new Object[] { obj }, p);
	}

	/**
	 * Whether the dropped data may replace the contents of the component under the drop: by
	 * default, an unlocked image takes a dropped image.
	 */
	protected boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df) {
		if (!(c instanceof VisualImage) || c.isLocked())
			return false;
		// With no flavours to check, the drop is accepted.
		if (df == null)
			return true;
		for (int i = 0; i < df.length; i++)
			if (df[i].equals(DataFlavor.imageFlavor)
					|| df[i].equals(DataFlavor.javaFileListFlavor))
				return true;
		return false;
	}

	/** The image a dropped object stands for, or null. */
	static BufferedImage toImage(Object obj) {
		// A list of one (a single dropped file) is unwrapped; a longer list gives no image.
		if (obj instanceof List && ((List) obj).size() == 1)
			obj = ((List) obj).get(0);
		if (obj instanceof BufferedImage)
			return (BufferedImage) obj;
		if (obj instanceof java.awt.Image)
			return ImageUtilities.createBufferedImage((java.awt.Image) obj);
		if (obj instanceof File && ImageUtilities.accepts((File) obj))
			return ImageUtilities.getBufferedImage((File) obj);
		return null;
	}

	/** Adds members centred on a page point, fitted to the page, as one edit. */
	void addDropped(VisualMember[] m, Point2D at) throws LockedException {
		VisualCanvas c = getCanvas();
		ApplicationFrame f = getApplicationFrame();
		for (int i = 0; i < m.length; i++) {
			// Fitting comes before reading the bounds, since it may change them.
			if (f != null)
				f.fitMemberOnCanvas(c, m[i]);
			Rectangle2D r = m[i].getBounds();
			// Each member is centred on the drop point, then offset 10 pixels right and down per
			// index: the third member (i = 2) is centred 20 pixels right and below it.
			m[i].translate(at.getX() - r.getCenterX() + 10 * i, at.getY() - r.getCenterY() + 10
					* i);
		}
		SelectableTreeNode[] n = new SelectableTreeNode[m.length];
		// AddAction takes SelectableTreeNode[]; arraycopy checks each element's type and throws
		// ArrayStoreException if one is not a SelectableTreeNode.
		System.arraycopy(m, 0, n, 0, m.length);
		getDocumentEditor().getActionManager().perform(
				new AddAction(getDocumentEditor(), c, n, false, AddAction.TYPE_DRAGGED));
	}

	public void dragOver(DropTargetDragEvent e) {
		// Drags are only ever accepted as copies, so the source is never asked to remove what it
		// sent.
		if (!dropEnabled || getCanvas() == null || getMode() == PLAYBACK_MODE)
			e.rejectDrag();
		else
			e.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dragEnter(DropTargetDragEvent e) {
		dragOver(e);
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		dragOver(e);
	}

	public void dragExit(DropTargetEvent e) {
	}

	/**
	 * Takes a drop: replaces the picture of a fillable image under it, or adds what
	 * <code>drop(Object, Point)</code> makes of the data.
	 */
	public void drop(DropTargetDropEvent e) {
		if (!dropEnabled || getCanvas() == null || getMode() == PLAYBACK_MODE) {
			e.rejectDrop();
			return;
		}
		// The drop must be accepted before its data is read; AWT refuses the transfer data of a
		// drop not yet accepted.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		boolean done = false;
		try {
			Transferable tf = e.getTransferable();
			Object data = ClipboardManager.decodeTransferable(tf, new String[0]);
			if (data == null) {
				e.dropComplete(false);
				return;
			}
			Point p = e.getLocation();
			Point2D at = transformToAbstract(p);
			VisualMember target = getMemberAt(at);
			if (target != null && isDropFillable(target, tf, tf.getTransferDataFlavors())) {
				BufferedImage bi = toImage(data);
				if (bi != null) {
					VisualImage vi = (VisualImage) target;
					// The action is built while the image still has its old picture and performed
					// once the new one is set.
					ChangeImageAction a = new ChangeImageAction(getDocumentEditor(), vi);
					vi.setBufferedImage(bi);
					getDocumentEditor().getActionManager().perform(a);
					done = true;
				}
			}
			if (!done) {
				VisualMember[] m = drop(data, p);
				if (m != null && m.length > 0)
					addDropped(m, at);
				// Data that turns into no members still counts as a completed drop.
				done = true;
			}
		} catch (Exception ex) {
			// Any failure while reading or adding is printed and the drop reported as not
			// completed.
			ex.printStackTrace();
		}
		e.dropComplete(done);
	}
}
