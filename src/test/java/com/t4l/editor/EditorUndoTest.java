/*
 * Checks that each change made through a property editor is recorded as the expected number of
 * undoable actions, and that undo restores the earlier state. setUp registers one stub document
 * editor with the manager, so editors can record actions. It builds a page holding two text boxes
 * and selects both. Each test subclasses an editor with its panel stubbed out and calls its
 * setters on the Swing thread. It then waits for the ActionManager to finish before counting
 * actions or undoing.
 */
package com.t4l.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.awt.HasFont;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.html.Links;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.editor.WBImageModeEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** Each change made through a property editor is one undoable action. */
public class EditorUndoTest {
	/**
	 * Records performed actions and carries out undo. getPerformedActionCount is how the tests
	 * count undo steps.
	 */
	ActionManager actions;
	SimpleSelectionModel selection;
	SimpleDocumentManager docs;
	/**
	 * page holds the selected members. other is a second page, used only as a link target.
	 */
	VisualCanvas page, other;
	VisualTextBox a, b;

	@Before
	public void setUp() {
		actions = new ActionManager();
		selection = new SimpleSelectionModel();
		// The document editor added next supplies the action manager and selection that the
		// property editors record their changes through.
		docs = new SimpleDocumentManager(null);
		// Its name, dirty state and save are fixed stubs, since no test saves or renames a
		// document.
		docs.addDocumentEditor(new SimpleDocumentEditor(docs, selection, actions, null, null) {
			public String getName() {
				return "test";
			}

			public boolean setName(String name) {
				return false;
			}

			public boolean isDirty() {
				return false;
			}

			public boolean save() {
				return false;
			}
		});
		// Both canvases sit in one group, so that a link from page to other has a target page in
		// the same site.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		page = new VisualCanvas(Color.white, 400, 300);
		other = new VisualCanvas(Color.white, 400, 300);
		group.insert(page);
		group.insert(other);
		a = new VisualTextBox("one", false);
		a.setBounds(new Rectangle2D.Double(0, 0, 100, 40));
		b = new VisualTextBox("two", false);
		b.setBounds(new Rectangle2D.Double(0, 50, 100, 40));
		page.insert(a);
		page.insert(b);
		// Both boxes are selected, so each editor change applies to a and b together.
		selection.setSelection(new Object[] { a, b });
	}

	/** Runs r on the event thread, as the controls of the editors do. */
	static void onEDT(Runnable r) {
		// invokeAndWait throws checked exceptions, so they are wrapped to keep the Runnable
		// callers free of throws clauses.
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void undo() {
		onEDT(new Runnable() {
			public void run() {
				actions.undo();
			}
		});
		// undo is started on the event thread and may finish later. Waiting here keeps the next
		// assertion from running early.
		actions.waitForActionsToFinish();
	}

	@Test
	public void oneDragOfTheOpacityIsOneUndo() {
		final TransparencyEditor editor = new TransparencyEditor(selection, docs) {
			public JPanel getPanel() {
				return null;
			}

			public void updatePanel() {
			}
		};
		// The same token object is passed with both calls, as one continuous drag of the control
		// would do.
		final Object drag = new Long(1);
		onEDT(new Runnable() {
			public void run() {
				editor.setTransparency(0.5f, drag);
				editor.setTransparency(0.3f, drag);
			}
		});
		actions.waitForActionsToFinish();
		// The two settings, 0.5 then 0.3, merge into a single action.
		assertEquals(1, actions.getPerformedActionCount());
		assertEquals(0.3f, b.getAlpha(), 0.001f);
		undo();
		// One undo brings both boxes back to the opacity they had before the drag started, not to
		// the middle value 0.5.
		assertEquals(1f, a.getAlpha(), 0.001f);
		assertEquals(1f, b.getAlpha(), 0.001f);
	}

	@Test
	public void fontChangesOfOtherKindsUndoApart() {
		final FontEditor editor = new FontEditor(selection, docs) {
			public boolean acceptsObject(Object obj) {
				return obj instanceof VisualTextBox;
			}

			public JPanel getPanel() {
				return null;
			}

			public void updatePanel() {
			}
		};
		Font before = a.getFont();
		final HasFont[] boxes = new HasFont[] { a, b };
		// The same token is shared by a size change and a family change, to show that changes of
		// different kinds do not merge.
		final Object drag = new Long(2);
		onEDT(new Runnable() {
			public void run() {
				editor.setFontSize(boxes, 40, drag);
				editor.setFontFamily(boxes, "Serif", drag);
			}
		});
		actions.waitForActionsToFinish();
		assertEquals(2, actions.getPerformedActionCount());
		assertEquals(40f, b.getFont().getSize2D(), 0.01f);
		// The first undo reverts only the family, so the size 40 set earlier is still there.
		undo();
		assertEquals(40f, a.getFont().getSize2D(), 0.01f);
		undo();
		// The second undo restores the whole original font.
		assertEquals(before, a.getFont());
	}

	@Test
	public void undoingALinkBringsBackTheOldLinkAndType() {
		// shouldShow and acceptsObject are forced true so the editor works on the two text boxes.
		final LinkEditor editor = new LinkEditor(selection, docs) {
			public boolean shouldShow() {
				return true;
			}

			public boolean acceptsObject(Object obj) {
				return true;
			}

			public JPanel getPanel() {
				return null;
			}

			public void updatePanel() {
			}
		};
		onEDT(new Runnable() {
			public void run() {
				editor.setLink(Links.LINK_NEXT);
				// Links both boxes to the page other, replacing the next-page link just set. That
				// gives two actions to undo.
				editor.setLink(other, null);
			}
		});
		actions.waitForActionsToFinish();
		assertSame(other, a.getLink());
		assertEquals(Links.LINK_ANOTHERPAGE, a.getLinkType());
		undo();
		// Undoing the page link restores both the earlier link value and its type, which are both
		// LINK_NEXT.
		assertEquals(Links.LINK_NEXT, b.getLink());
		assertEquals(Links.LINK_NEXT, b.getLinkType());
		undo();
		// Undoing the first link leaves a with no link, as before the test.
		assertNull(a.getLink());
	}

	@Test
	public void convertingTextToAShapeUndoesAsOne() {
		final VisualTextBoxEditor editor = new VisualTextBoxEditor(selection, docs) {
			public JPanel getPanel() {
				return null;
			}

			public void updatePanel() {
			}
		};
		onEDT(new Runnable() {
			public void run() {
				editor.convertToShape();
			}
		});
		actions.waitForActionsToFinish();
		// Each text box is replaced by a shape in its own place, so the page still has two
		// children, in the same order.
		assertEquals(2, page.getRealChildCount());
		assertTrue(page.getChildAt(0) instanceof VisualShape);
		assertTrue(page.getChildAt(1) instanceof VisualShape);
		// One undo brings both text boxes back, with their text and order.
		undo();
		assertEquals(2, page.getRealChildCount());
		assertEquals("one", ((VisualTextBox) page.getChildAt(0)).getText());
		assertEquals("two", ((VisualTextBox) page.getChildAt(1)).getText());
	}

	@Test
	public void newLooksKeepEachMembersOwnNormalLookAndUndoAsOne() {
		VisualShape plain = new VisualShape(new Rectangle2D.Double(0, 0, 10, 10));
		VisualShape negative = new VisualShape(new Rectangle2D.Double(20, 0, 10, 10));
		// negative starts with a Negative filter as its normal look. plain starts with no filter.
		negative.setImageFilter(new ImageFilter[] { new Negative() });
		page.insert(plain);
		page.insert(negative);
		selection.setSelection(new Object[] { plain, negative });
		// A concrete editor is used here, with its real panel code.
		final ImageModeEditor editor = new WBImageModeEditor(selection, docs);
		onEDT(new Runnable() {
			public void run() {
				// Lighter for rollover and unchanged for pressed. The call returns true when it
				// made a change.
				assertTrue(editor.setLooks(ImageModeEditor.LOOK_LIGHTER, ImageModeEditor.LOOK_SAME));
			}
		});
		actions.waitForActionsToFinish();
		// The normal look of each member is left as it was.
		assertNull(plain.getImageFilter());
		assertTrue(negative.getImageFilter()[0] instanceof Negative);
		negative.setMode(VisualMember.MODE_ROLLOVER);
		// The rollover look is built on the member's own normal filter, so the Negative stays
		// first in the rollover filters.
		assertTrue(negative.getImageFilter()[0] instanceof Negative);
		assertEquals(ImageModeEditor.LOOK_LIGHTER, ImageModeEditor.getLook(negative, VisualMember.MODE_ROLLOVER));
		// Changing looks for two members and two modes is still one undoable action.
		assertEquals(1, actions.getPerformedActionCount());
		undo();
		// getLook takes the mode as an argument, so it reads the rollover look even though
		// negative was left in rollover mode.
		assertEquals(ImageModeEditor.LOOK_SAME, ImageModeEditor.getLook(negative, VisualMember.MODE_ROLLOVER));
	}
}
