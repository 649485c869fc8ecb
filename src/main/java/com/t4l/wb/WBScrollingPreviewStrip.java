/*
 * Builds a one-row, horizontally scrolling list of canvas previews for a frame's canvas group,
 * tied to the frame's action manager and canvas panel. Deleting cells goes through a remove action
 * run by the action manager, and removing every canvas also adds a default canvas so the group is
 * not left empty. A selection listener remembers the last valid index so that, when the selected
 * cell disappears, a nearby cell is selected and shown in the canvas panel. Cell height follows
 * the viewport height on each resize, and drag is turned off while the panel is in playback mode.
 */
package com.t4l.wb;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows canvas previews in a horizontal strip.
 */
public class WBScrollingPreviewStrip extends JPanel {
	JScrollPane scrollPane = new JScrollPane();
	VisualCanvasPanel vcp;
	SelectionModel selectionModel;
	WebBlenderFrame wb;
	VCGList list;
	WatchableVector vector;
	ActionManager manager;
	JScrollPane scroll;

	int previewWidth = 35, previewHeight = 35;

	/**
	 * Reentrancy counter: the selection listener raises it around its own setSelectedIndex call,
	 * so the event that call fires returns at once.
	 */
	int adjustingControls = 0;

	/**
	 * Keeps the field and the list's data pointing at the same vector.
	 */
	public void setVector(WatchableVector vector) {
		this.vector = vector;
		list.setVector(vector);
	}

	public WBScrollingPreviewStrip(final WebBlenderFrame wb, VisualCanvasGroup group) {
		this.wb = wb;
		this.vcp = wb.getVisualCanvasPanel();
		this.selectionModel = wb.getSelectionModel();
		this.vector = group.getChildVector();
		this.manager = wb.getActionManager();

		// Displays canvas previews in a horizontal list.
		list = new VCGList(wb, group) {
			// Objects are looked up before the action is built because the indices refer to the
			// vector's current contents; nothing happens without a document editor and action
			// manager, and a LockedException is only printed.
			public void delete(final int[] indices) {
				// don't delete a canvas if it's not deletable
				if (!isDeletable())
					return;
				Object[] obj = new Object[indices.length];
				WatchableVector v = getVector();
				for (int i = 0; i < indices.length; i++) {
					obj[i] = v.get(indices[i]);
				}
				DocumentEditor docEditor = wb.getDocumentEditor();
				ActionManager actionManager = wb.getActionManager();
				if (docEditor != null && actionManager != null) {
					try {
						Action r = new RemoveAction(actionManager.getDocumentEditor(), obj);
						// if we're removing everything, add a default canvas in its place
						if (obj.length == v.size()) {
							VisualCanvasGroup group = wb.getGroup();
							VisualCanvas canvas = wb.getDefaultCanvas();
							AddAction addAction = new AddAction(docEditor, group, canvas, 0, false, AddAction.TYPE_NORMAL);
							addAction.addActionHook(wb.getCanvasAddedRunnable());
							r = new CombinedAction(r, addAction);
						}
						actionManager.perform(r);
					} catch (LockedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		list.setFixedCellWidth(100);
		list.setOpaque(true);
		list.setDragEnabled(true);
		list.setBackground(Color.white);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(1);
		// Any property change on the canvas panel re-reads its mode, not just mode changes.
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
					list.setDragEnabled(false);
				} else {
					list.setDragEnabled(true);
				}
			}
		});
		ListSelectionModel lsm = list.getSelectionModel();
		lsm.addListSelectionListener(new ListSelectionListener() {
			// Last valid selected index, used to pick a fallback when the selection becomes
			// invalid.
			int previousindex = 0;

			public void valueChanged(ListSelectionEvent e) {
				if (adjustingControls > 0)
					return;
				adjustingControls++;
				// Only final selection events are handled.
				if (!e.getValueIsAdjusting()) {
					int index = list.getSelectedIndex();
					int size = list.getModel().getSize();
					if (index >= 0 && index < size) {
						previousindex = index;
					} else {
						// Example: previousindex 3, its cell removed, three cells left: it becomes
						// 2, which is in range, so cell 2 is selected; with no cells left it
						// clamps to 0, then to -1, clearing the selection and skipping the canvas
						// update.
						previousindex--;
						if (previousindex < 0)
							previousindex = 0;
						if (previousindex >= size)
							previousindex = size - 1;
						list.setSelectedIndex(previousindex);
						list.validate();
						// the page shown was removed: show the page now selected in the strip
						if (previousindex >= 0 && vcp.getCanvas() != null && vcp.getCanvas().getParent() == null)
							vcp.setCanvas((VisualCanvas) list.getModel().getElementAt(previousindex));
					}
				}
				adjustingControls--;
			}
		});

		scrollPane.setViewportView(list);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		this.setBackground(Color.white);
		this.setOpaque(true);
		scrollPane.getViewport().setBackground(Color.white);
		// Fix the viewport height
		Dimension d = list.getPreferredScrollableViewportSize();
		// The height is fixed at 100 and set as both preferred and minimum size, so the layout
		// cannot shrink the strip below it.
		d.height = 100;
		scrollPane.getViewport().setPreferredSize(d);
		scrollPane.getViewport().setMinimumSize(d);
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0d;
		c.weighty = 1.0d;
		c.fill = GridBagConstraints.BOTH;
		this.add(scrollPane, c);
		// Each viewport resize reapplies the fixed cell height so previews fill the strip's full
		// height.
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				syncCellHeight();
			}
		});
	}

	/**
	 * Set the cell height to that of the viewport.
	 */
	final void syncCellHeight() {
		list.setFixedCellHeight(scrollPane.getViewport().getHeight());
	}

	public void setDeletable(boolean deletable) {
		list.setDeletable(deletable);
	}
}
