package com.t4l.print;

import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.resources.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how to lay the pages out on paper (one or two to a sheet, or a grid of rows and columns;
 * fitted to their place or at their own size; portrait or landscape), keeps the choice in the
 * preferences {@link Print} reads, and prints the pages.
 */
public class PrintPageDialog extends JDialog {
	/**
	 * Kept for printing; the dialog is modal over this frame and centred on it.
	 */
	ApplicationFrame owner;
	Paintable[] paintables;
	boolean blocking;

	JRadioButton onePerPage = new JRadioButton(Messages.getString("PrintPageDialog.OnePerPage"));
	JRadioButton twoPerPage = new JRadioButton(Messages.getString("PrintPageDialog.TwoPerPage"));
	JRadioButton grid = new JRadioButton(Messages.getString("PrintPageDialog.Grid"));
	/**
	 * Starts at 2, allows 1 to 10 in steps of 1; loadSettings replaces the start value only when a
	 * grid was stored.
	 */
	JSpinner rows = new JSpinner(new SpinnerNumberModel(2, 1, 10, 1));
	JSpinner columns = new JSpinner(new SpinnerNumberModel(2, 1, 10, 1));
	JRadioButton fit = new JRadioButton(Messages.getString("PrintPageDialog.Fit"));
	JRadioButton actualSize = new JRadioButton(Messages.getString("PrintPageDialog.ActualSize"));
	JRadioButton portrait = new JRadioButton(Messages.getString("PrintPageDialog.Portrait"));
	JRadioButton landscape = new JRadioButton(Messages.getString("PrintPageDialog.Landscape"));
	JButton printButton = new JButton(Messages.getString("PrintPageDialog.Print"));
	JButton cancelButton = new JButton(Messages.getString("PrintPageDialog.Cancel"));

	/**
	 * One listener for the layout radios and both buttons; the size and orientation radios need no
	 * reaction until Print.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == printButton) {
				// Must come before printing, because Print reads the layout from the preferences,
				// not from this dialog.
				storeSettings();
				// Hidden before printing so the dialog is gone while the print job runs.
				setVisible(false);
				try {
					Print.printPaintable(owner, paintables, blocking);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (src == cancelButton) {
				setVisible(false);
			} else {
				// A layout radio changed: the spinners follow whether Grid is selected.
				updateControls();
			}
		}
	};

	/**
	 * @param owner the window printing
	 * @param paintables the pages to print
	 * @param blocking whether printing runs on the thread that presses Print (true) or on a
	 *            thread of its own with a progress dialog (false)
	 */
	public PrintPageDialog(ApplicationFrame owner, Paintable[] paintables, boolean blocking) {
		// Modal: showing the dialog waits until Print or Cancel hides it.
		super(owner, Messages.getString("PrintPageDialog.Title"), true);
		this.owner = owner;
		this.paintables = paintables;
		this.blocking = blocking;

		// Each group lets only one of its radios be selected at a time.
		ButtonGroup layout = new ButtonGroup();
		layout.add(onePerPage);
		layout.add(twoPerPage);
		layout.add(grid);
		ButtonGroup size = new ButtonGroup();
		size.add(fit);
		size.add(actualSize);
		ButtonGroup orientation = new ButtonGroup();
		orientation.add(portrait);
		orientation.add(landscape);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		p.add(new JLabel(Messages.getString("PrintPageDialog.LayoutLabel")), c);
		// The left inset of 16 indents the choices under their heading; headings use 3.
		c.insets = new Insets(3, 16, 3, 3);
		c.gridy++;
		p.add(onePerPage, c);
		c.gridy++;
		p.add(twoPerPage, c);
		c.gridy++;
		// From here the Grid radio takes one cell so the rows spinner, "by" label and columns
		// spinner share its line.
		c.gridwidth = 1;
		p.add(grid, c);
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx++;
		p.add(rows, c);
		c.gridx++;
		p.add(new JLabel(Messages.getString("PrintPageDialog.By")), c);
		c.gridx++;
		p.add(columns, c);
		c.gridx = 0;
		c.gridy++;
		// Headings span all four columns again.
		c.gridwidth = 4;
		p.add(new JLabel(Messages.getString("PrintPageDialog.SizeLabel")), c);
		c.insets = new Insets(3, 16, 3, 3);
		c.gridy++;
		p.add(fit, c);
		c.gridy++;
		p.add(actualSize, c);
		c.insets = new Insets(3, 3, 3, 3);
		c.gridy++;
		p.add(new JLabel(Messages.getString("PrintPageDialog.OrientationLabel")), c);
		c.insets = new Insets(3, 16, 3, 3);
		c.gridy++;
		p.add(portrait, c);
		c.gridy++;
		p.add(landscape, c);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(printButton);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		content.add(p, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter presses Print.
		getRootPane().setDefaultButton(printButton);

		// Settings are loaded before the listeners are added.
		loadSettings();
		onePerPage.addActionListener(actionListener);
		twoPerPage.addActionListener(actionListener);
		grid.addActionListener(actionListener);
		printButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the settings stored by the last print. */
	void loadSettings() {
		// The same store storeSettings writes to, so the last choice reappears.
		PreferenceManager prefs = PreferenceManager.roaming;
		// Without stored values, 1 by 1 gives one page per sheet.
		int r = prefs.getInt(Print.ROWS, 1);
		int col = prefs.getInt(Print.COLUMNS, 1);
		// Checked before the grid: two per page is stored as 2 by 1 or 1 by 2, which would
		// otherwise read back as a grid.
		if (prefs.getBoolean(Print.SCALETOHALFPAGE, false))
			twoPerPage.setSelected(true);
		else if (r * col > 1) {
			grid.setSelected(true);
			rows.setValue(new Integer(r));
			columns.setValue(new Integer(col));
		} else
			onePerPage.setSelected(true);
		if (prefs.getBoolean(Print.SCALING, false))
			actualSize.setSelected(true);
		else
			fit.setSelected(true);
		if (prefs.getInt(Print.ORIENTATION, PageFormat.PORTRAIT) == PageFormat.PORTRAIT)
			portrait.setSelected(true);
		else
			landscape.setSelected(true);
		// Sets the spinners' enabled state, since setSelected above fires no action events.
		updateControls();
	}

	/**
	 * The rows and columns spinners only apply to the Grid layout.
	 */
	void updateControls() {
		rows.setEnabled(grid.isSelected());
		columns.setEnabled(grid.isSelected());
	}

	/** Stores the choice where {@link Print} reads it. */
	void storeSettings() {
		PreferenceManager prefs = PreferenceManager.roaming;
		int orientation = portrait.isSelected() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE;
		// One per page leaves 1 by 1.
		int r = 1, col = 1;
		if (twoPerPage.isSelected()) {
			// two pages to a sheet: one above the other on portrait paper, side by side on
			// landscape paper
			if (orientation == PageFormat.PORTRAIT)
				r = 2;
			else
				col = 2;
		} else if (grid.isSelected()) {
			// The spinner models hold Integers within 1 to 10.
			r = ((Number) rows.getValue()).intValue();
			col = ((Number) columns.getValue()).intValue();
		}
		// Rows and columns are always written, so a later load sees this layout and not an older
		// one.
		prefs.setInt(Print.ROWS, r);
		prefs.setInt(Print.COLUMNS, col);
		prefs.setInt(Print.ORIENTATION, orientation);
		prefs.setBoolean(Print.SCALETOFITPAGE, onePerPage.isSelected());
		prefs.setBoolean(Print.SCALETOHALFPAGE, twoPerPage.isSelected());
		// actual size: the fixed scale of 100%; fitted: each page fills its place on the sheet
		prefs.setBoolean(Print.SCALING, actualSize.isSelected());
		prefs.setFloat(Print.SCALE, actualSize.isSelected() ? Print.FIT_TO_PAGE : -1f);
		prefs.setBoolean(Print.COLLAPSESPACE, true);
	}
}
