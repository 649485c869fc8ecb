/*
 * Editor panel with one button that copies the selected visual members onto every other unlocked
 * canvas in the frame's canvas group, as one action run through the document's action manager.
 * acceptsObject decides, for the leading selection, whether the editor is shown, and updatePanel
 * enables the button only when a copy target exists. The button's actionListener clones the
 * selection and builds an AddToMultipleAction for the collected canvases. Two listener objects
 * also record the time of the last mouse or key press in eventKey.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.AddToMultipleAction;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class WBAddToAllEditor extends Editor {

	SimplePanel simplePanel;

	DocumentManager docManager;

	SelectionModel selectionModel;

	Repaintable repaintable;

	WebBlenderFrame frame;

	public WBAddToAllEditor(SelectionModel selectionModel,
			DocumentManager docManager, Repaintable repaintable,
			WebBlenderFrame frame) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		this.repaintable = repaintable;
		this.frame = frame;
		simplePanel = new SimplePanel(this);
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	
	/**
	 * In share mode a scroll pane is judged by its first child, and text boxes, boxes and members
	 * whose "share.linkable" value is true are rejected. After that, canvases are refused and any
	 * other visual member is accepted; outside share mode a scroll pane is judged as itself.
	 */
	public boolean acceptsObject(Object obj) {
		if (frame.isShareMode()) {
			if (obj instanceof VisualScrollPane) {
				obj = ((VisualScrollPane) obj).getChildAt(0);
			}
			if (obj instanceof VisualTextBox)
				return false;
			if (obj instanceof VisualBox)
				return false;
			if (obj instanceof VisualMember) {
				Object v = ((VisualMember) obj).getValue("share.linkable");
				if (v != null && ((Boolean) v).booleanValue())
					return false;
			}
		}
		if (obj instanceof VisualCanvas) {
			return false;
		} else if (obj instanceof VisualMember) {
			return true;
		} else {
			return false;
		}
	}

	static class SimplePanel extends JPanel {
		JButton edit1;

		final WBAddToAllEditor editor;

		public void updatePanel() {
			Object obj = editor.selectionModel.getLeadingSelection();
			if (obj instanceof VisualScrollPane) {
				obj = ((VisualScrollPane) obj).getChildAt(0);
			}
			// A text box that is being edited disables the button, and so does a frame with no
			// canvas or a canvas with no parent.
			boolean enabled = true;
			if (obj instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) obj;
				enabled = !t.isEditing();
			}
			if (editor.frame == null || editor.frame.getCanvas() == null
					|| editor.frame.getCanvas().getParent() == null) {
				enabled = false;
			}
			if (enabled) {
				// The canvas's parent is cast to VisualCanvasGroup, and the button needs more than
				// one canvas in it.
				enabled = ((VisualCanvasGroup) editor.frame.getCanvas()
						.getParent()).getCanvasCount() > 1;
			}
			if (enabled) {
				VisualCanvasGroup group = editor.frame.getGroup();
				int c = group.getCanvasCount();
				VisualCanvas curCanvas = editor.frame.getCanvas();
				// The count starts at 1 for the current canvas and adds each other locked canvas;
				// the button stays enabled only if some other canvas is unlocked. With 3 canvases
				// and one other locked, count is 2 and the button is enabled; if both others are
				// locked, count is 3 and it is disabled.
				int count = 1;
				for (int i = 0; i < c; i++) {
					VisualCanvas nc = group.getCanvas(i);
					if ((curCanvas != nc) && (nc.isLocked())) {
						count++;
					}
				}
				enabled = (count != c);
			}
			edit1.setEnabled(enabled);
			edit1.setToolTipText(Messages
					.getString("addToAllEditorAddToAllTooltip"));
		}

		public SimplePanel(WBAddToAllEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			edit1 = new JButton(Messages.getString("addToAllEditorAddToAllButton"));

			GridBagConstraints c = new GridBagConstraints();

			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = normalInsets;

			add(edit1, c);

			edit1.addActionListener(editor.actionListener);
		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	Object eventKey;

	MouseListener eventKeyMouseListener = new EventKeyMouseListener(this);

	KeyListener eventKeyKeyListener = new EventKeyKeyListener(this);

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (selectionModel.getSelectionSize() <= 0)
				return;
			Object[] obj = selectionModel.getSelection();
			JFrame frame = docManager.getRootFrame();
			if (frame instanceof WebBlenderFrame) {
				WebBlenderFrame f = (WebBlenderFrame) frame;
				VisualCanvasGroup group = f.getGroup();
				int c = group.getCanvasCount();
				VisualCanvas curCanvas = f.getCanvas();
				Vector v = new Vector();
				// Targets are every canvas in the group except the current one, skipping locked
				// ones; with none left, an error is thrown before anything changes.
				for (int i = 0; i < c; i++) {
					VisualCanvas nc = group.getCanvas(i);
					if ((curCanvas != nc) && (!nc.isLocked())) {
						v.add(nc);
					}
				}
				VectorSelectableNode[] canvases = (VectorSelectableNode[]) v
						.toArray(new VectorSelectableNode[v.size()]);
				if (canvases.length == 0) {
					throw new RuntimeException(Messages.getString("addToAllEditorCanvasLockedError"));
				}
				// Each selected member is cloned, so the action adds copies and the originals stay
				// where they are; after the action the originals are selected again.
				SelectableTreeNode[] stn = new SelectableTreeNode[obj.length];
				for (int i = 0; i < obj.length; i++) {
					stn[i] = (SelectableTreeNode) ((VisualMember) obj[i])
							.clone();
				}
				try {
					DocumentEditor docEditor = f.getDocumentEditor();
					if (docEditor == null) {
						throw new NullPointerException(Messages.getString("addToAllEditorNoOpenDocsError"));
					}
					AddToMultipleAction addAction = new AddToMultipleAction(
							docEditor, canvases, stn, -1, false, 2);
					addAction.setSelectionAfterAction(obj);
					docEditor.getActionManager().perform(addAction);
				} catch (LockedException e1) {

				}
			}
		}
	};

	protected boolean postEvent(HasFont[] array) {
		return false;
	}

}
