package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

/**
 * Edits the paragraph alignment of the selected text boxes (0 left, 1 center, 2 right, 3
 * justified) and turns text boxes into shapes of their letters, each as one undoable action.
 */
public abstract class VisualTextBoxEditor extends Editor {
	DocumentManager docManager;
	/** the alignment of the last text box looked at, -1 before any */
	int recordedAlignment = -1;

	public VisualTextBoxEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		return getTextBox(obj) != null;
	}

	/**
	 * A scroll pane counts as the text box it holds. SpellCheckEditor uses this too, so both
	 * editors accept the same objects.
	 */
	static VisualTextBox getTextBox(Object obj) {
		if (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).getChildCount() > 0)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		return obj instanceof VisualTextBox ? (VisualTextBox) obj : null;
	}

	/** Remembers the alignment of obj if it is a text box; see {@link #getRecordedAlignment}. */
	public void recordAlignment(Object obj) {
		VisualTextBox box = getTextBox(obj);
		if (box != null)
			recordedAlignment = box.getAlignment();
	}

	/** @return the alignment last recorded, or -1 */
	public int getRecordedAlignment() {
		return recordedAlignment;
	}

	DocumentEditor getDocumentEditor() {
		return docManager == null ? null : docManager.getSelectedDocumentEditor();
	}

	Object[] getSelectedTextBoxes() {
		Object[] selection = getSelection();
		Vector v = new Vector();
		for (int a = 0; a < selection.length; a++) {
			VisualTextBox box = getTextBox(selection[a]);
			// A scroll pane and its own box may both be selected; each box is listed once.
			if (box != null && !v.contains(box))
				v.add(box);
		}
		return v.toArray();
	}

	/** Sets the alignment of the selected text boxes. */
	public boolean setAlignment(final int alignment) {
		DocumentEditor docEditor = getDocumentEditor();
		Object[] boxes = getSelectedTextBoxes();
		if (docEditor == null || boxes.length == 0)
			return false;
		// Recorded before perform, so this holds the new alignment even when a locked box makes
		// the edit fail.
		recordedAlignment = alignment;
		try {
			return new EditAction(docEditor, boxes, null) {
				protected Object get(Object obj) {
					return new Integer(((VisualTextBox) obj).getAlignment());
				}

				protected void apply(Object obj) {
					((VisualTextBox) obj).setAlignment(alignment);
				}

				protected void restore(Object obj, Object oldValue) {
					((VisualTextBox) obj).setAlignment(((Integer) oldValue).intValue());
				}
			}.perform();
		} catch (LockedException e) {
			return false;
		}
	}

	/**
	 * Replaces each selected text box (or the scroll pane holding it) by a shape of the outlines
	 * of its letters, laid out as the box lays them out.
	 */
	public boolean convertToShape() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return false;
		Object[] selection = getSelection();
		Vector actions = new Vector();
		try {
			for (int a = 0; a < selection.length; a++) {
				VisualTextBox box = getTextBox(selection[a]);
				if (box == null)
					continue;
				// the object on the page: the box or its scroll pane
				VectorSelectableNode node = (VectorSelectableNode) selection[a];
				VectorSelectableNode parent = (VectorSelectableNode) node.getParent();
				// Objects with no parent have no place to put a shape and are skipped.
				if (parent == null)
					continue;
				Shape outline = getOutline(box);
				// A box with no text gives no outline and is left as it is.
				if (outline == null)
					continue;
				VisualShape shape = new VisualShape(new Area(outline));
				// The index is taken before the removal, so the shape takes the node's place among
				// its siblings.
				int index = parent.getIndex(node);
				actions.add(new RemoveAction(docEditor, new Object[] { node }));
				actions.add(new AddAction(docEditor, parent, shape, index, false, AddAction.TYPE_NORMAL));
			}
			// Nothing convertible: false, and no action is recorded.
			if (actions.size() == 0)
				return false;
			// All removals and additions form one action, so one undo brings every box back.
			Action action = new CombinedAction((Action[]) actions.toArray(new Action[actions.size()]));
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	/** The outline of the text of box, wrapped to its width and placed where it is drawn. */
	static Shape getOutline(VisualTextBox box) {
		AttributedCharacterIterator text = box.getAttributedString().getIterator();
		if (text.getEndIndex() <= text.getBeginIndex())
			return null;
		Rectangle2D bounds = box.getBounds();
		// At least 1, so each line gets a positive width to wrap to.
		float width = (float) Math.max(1, bounds.getWidth());
		// The identity transform, with antialiasing and fractional metrics.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		LineBreakMeasurer measurer = new LineBreakMeasurer(text, frc);
		Area area = new Area();
		float y = 0;
		int alignment = box.getAlignment();
		while (measurer.getPosition() < text.getEndIndex()) {
			TextLayout layout = measurer.nextLayout(width);
			// Every line but the last is justified, as is usual for justified text.
			if (alignment == 3 && measurer.getPosition() < text.getEndIndex())
				layout = layout.getJustifiedLayout(width);
			// y moves down by the ascent to the baseline, then by the descent and leading below it
			// to the top of the next line.
			y += layout.getAscent();
			float x = 0;
			if (alignment == 1)
				x = (width - layout.getAdvance()) / 2;
			else if (alignment == 2)
				x = width - layout.getAdvance();
			area.add(new Area(layout.getOutline(AffineTransform.getTranslateInstance(bounds.getX() + x, bounds.getY() + y))));
			y += layout.getDescent() + layout.getLeading();
		}
		return area;
	}
}
