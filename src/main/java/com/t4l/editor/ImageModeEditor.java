package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits how the selected members look while the mouse is over them (rollover) and while they are
 * pressed, in the published site and in playback: as they are, lighter or darker. The change of
 * both looks is one undoable action. The editor has no panel; subclasses open its dialog through
 * {@link #showDialoglListener}.
 */
public abstract class ImageModeEditor extends Editor {
	/** the looks offered, as indexes in the dialog's lists */
	static final int LOOK_SAME = 0, LOOK_LIGHTER = 1, LOOK_DARKER = 2;
	/** how much lighter or darker, as a fraction of full brightness */
	static final float LIGHTNESS = 0.2f;

	DocumentManager docManager;

	/** Shows the appearance dialog for the selection. */
	public ActionListener showDialoglListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			showDialog();
		}
	};

	public ImageModeEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	/** This editor works through its dialog and has no panel. */
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
		// no panel: the dialog reads the selection when it opens
	}

	/** @return the look (LOOK_*) of member in mode */
	static int getLook(VisualMember member, int mode) {
		int m = member.getMode();
		member.setMode(mode);
		ImageFilter[] f = member.getImageFilter();
		member.setMode(m);
		// a look is an HSLAdjust put after the normal filters
		if (f != null && f.length > 0 && f[f.length - 1] instanceof HSLAdjust) {
			float lig = ((HSLAdjust) f[f.length - 1]).getLig();
			if (lig > 0)
				return LOOK_LIGHTER;
			if (lig < 0)
				return LOOK_DARKER;
		}
		return LOOK_SAME;
	}

	/** @return the filters of a look added to the normal filters */
	static ImageFilter[] getFilters(ImageFilter[] normal, int look) {
		if (look == LOOK_SAME)
			return normal;
		int n = normal == null ? 0 : normal.length;
		ImageFilter[] f = new ImageFilter[n + 1];
		if (n > 0)
			System.arraycopy(normal, 0, f, 0, n);
		f[n] = new HSLAdjust(HSLAdjust.DEFAULT_HUE, HSLAdjust.DEFAULT_SAT,
				look == LOOK_LIGHTER ? LIGHTNESS : -LIGHTNESS);
		return f;
	}

	/**
	 * Sets the rollover and pressed looks of the selected members (LOOK_SAME, LOOK_LIGHTER or
	 * LOOK_DARKER), keeping their normal look.
	 */
	public boolean setLooks(int rollover, int pressed) {
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		Object lead = getLeadingSelection();
		if (docEditor == null || !(lead instanceof VisualMember))
			return false;
		Object[] targets = EditAction.getAccepted(this);
		try {
			// each member's looks are added to its own normal filters, in one undoable action
			Action[] actions = new Action[targets.length];
			for (int i = 0; i < targets.length; i++) {
				ImageFilter[] normal = null;
				if (targets[i] instanceof VisualMember) {
					VisualMember m = (VisualMember) targets[i];
					int mode = m.getMode();
					m.setMode(0);
					normal = m.getImageFilter();
					m.setMode(mode);
				}
				actions[i] = new SetImageFilterAction(docEditor, new Object[] { targets[i] }, normal,
						getFilters(normal, rollover), getFilters(normal, pressed));
			}
			docEditor.getActionManager().perform(new CombinedAction(actions));
			return true;
		} catch (LockedException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Opens the dialog of the rollover and pressed looks for the selection. */
	public void showDialog() {
		Object lead = getLeadingSelection();
		if (!(lead instanceof VisualMember))
			return;
		VisualMember member = (VisualMember) lead;
		DocumentEditor docEditor = docManager == null ? null : docManager.getSelectedDocumentEditor();
		Frame owner = docEditor == null ? null : docEditor.getRootFrame();
		final JDialog dialog = new JDialog(owner, Messages.getString("ImageModeEditor.Title"), true);
		String[] looks = new String[] { Messages.getString("ImageModeEditor.Same"),
				Messages.getString("ImageModeEditor.Lighter"), Messages.getString("ImageModeEditor.Darker") };
		final JComboBox rollover = new JComboBox(looks);
		final JComboBox pressed = new JComboBox(looks);
		rollover.setSelectedIndex(getLook(member, VisualMember.MODE_ROLLOVER));
		pressed.setSelectedIndex(getLook(member, VisualMember.MODE_PRESSED));

		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = normalInsets;
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 0;
		fields.add(new JLabel(Messages.getString("ImageModeEditor.Rollover")), c);
		c.gridy++;
		fields.add(new JLabel(Messages.getString("ImageModeEditor.Pressed")), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy = 0;
		fields.add(rollover, c);
		c.gridy++;
		fields.add(pressed, c);

		final boolean[] ok = new boolean[1];
		JButton okButton = new JButton(Messages.getString("ImageModeEditor.OK"));
		JButton cancelButton = new JButton(Messages.getString("ImageModeEditor.Cancel"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok[0] = true;
				dialog.setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(okButton);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
		if (ok[0])
			setLooks(rollover.getSelectedIndex(), pressed.getSelectedIndex());
	}
}
