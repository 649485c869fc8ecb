package com.t4l.doc.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.LockEditor;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualComponent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel of an ApplicationFrame that shows, one above the other, the panels of the editors
 * that apply to the selection. It is brought up to date when the selection changes and after
 * each action.
 */
public abstract class EditingPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Editor[] editors;

	public EditingPanel(ApplicationFrame frame) {
		super(new GridBagLayout());
		editors = initEditors(frame);
		final Runnable later = new Runnable() {
			public void run() {
				updateMainContents();
			}
		};
		SelectionModel s = frame.getSelectionModelDelegate();
		s.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Selection changes on the event thread rebuild at once; from any other thread the
				// rebuild is queued, so Swing components are only touched on the event thread.
				if (SwingUtilities.isEventDispatchThread())
					later.run();
				else
					SwingUtilities.invokeLater(later);
			}
		});
		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Always queued, even on the event thread, so the rebuild runs after the action's
				// current event has finished.
				SwingUtilities.invokeLater(later);
			}
		});
		updateMainContents();
	}

	/** Makes the editors this panel shows, in display order. */
	public abstract Editor[] initEditors(ApplicationFrame f);

	public Editor[] getObjectEditors() {
		// A shallow copy: callers can't reorder this panel's array, but they get the same editor
		// objects.
		return (Editor[]) editors.clone();
	}

	static boolean isAllLocked(Object[] selection) {
		for (int i = 0; i < selection.length; i++) {
			if (!(selection[i] instanceof VisualComponent) || !((VisualComponent) selection[i]).isLocked())
				return false;
		}
		// An empty selection does not count as all locked.
		return selection.length > 0;
	}

	/** Shows the panels of the editors that should show for the selection, each brought up to date. */
	public void updateMainContents() {
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		// When every selected object is locked, a lock editor's unlock panel stands alone.
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof LockEditor && editors[i].shouldShow() && isAllLocked(editors[i].getSelection())) {
				editors[i].updatePanel();
				add(((LockEditor) editors[i]).getUnlockPanel(), c);
				c.gridy++;
				c.weighty = 1;
				add(new JPanel(), c);
				revalidate();
				repaint();
				return;
			}
		}
		for (int i = 0; i < editors.length; i++) {
			// An editor that throws is logged and left out; the other editors still show.
			try {
				if (!editors[i].shouldShow())
					continue;
				editors[i].updatePanel();
				JPanel p = editors[i].getPanel();
				if (p == null)
					continue;
				add(p, c);
				c.gridy++;
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		c.weighty = 1;
		// This filler row takes all the spare height, which keeps the editor panels at the top.
		add(new JPanel(), c);
		revalidate();
		repaint();
	}
}
