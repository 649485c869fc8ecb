/*
 * Builds a non-modal Swing dialog where the user collects image files, picks an output type and an
 * optional bounding size, and converts the batch into a chosen folder. The listener snapshots the
 * list and options on the event thread, then hands them to convert on a worker thread. convert
 * reports each file through the status label via invokeLater and returns one message per failed
 * file. The listener then shows the tally and any failures back on the event thread, and
 * re-enables the Convert button.
 */
package com.t4l.ba;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Converts a set of image files to one file type, optionally shrinking them to fit a size, into a
 * folder of the user's choice.
 */
public class SimpleBatchConverter
{
	/**
	 * Builds the converter window and shows it (it does not block).
	 * 
	 * @param owner the window it belongs to
	 * @param title its title
	 * @param msg the explanation shown at its top
	 */
	public static JDialog makeDialog(JFrame owner, String title, String msg) {
		// The final false makes the dialog modeless, so the method returns while the window stays
		// open.
		final JDialog dialog = new JDialog(owner, title, false);
		final DefaultListModel files = new DefaultListModel();
		final JList list = new JList(files);
		final JComboBox type = new JComboBox(ImageUtilities.getWriteableFileTypes());
		type.setSelectedItem("png");
		final JCheckBox resize = new JCheckBox("Shrink to fit within");
		final JSpinner maxWidth = new JSpinner(new SpinnerNumberModel(640, 1, 10000, 10));
		final JSpinner maxHeight = new JSpinner(new SpinnerNumberModel(480, 1, 10000, 10));
		final JLabel status = new JLabel(" ");
		final JButton add = new JButton("Add Images...");
		final JButton remove = new JButton("Remove");
		final JButton convert = new JButton("Convert...");
		final JButton close = new JButton("Close");

		// One listener serves all five controls and branches on which one fired the event.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == add) {
					JFileChooser fc = new JFileChooser();
					fc.setMultiSelectionEnabled(true);
					fc.setFileFilter(new FileFilter() {
						public boolean accept(File f) {
							return f.isDirectory() || ImageUtilities.accepts(f);
						}

						public String getDescription() {
							return "Images";
						}
					});
					if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
						File[] f = fc.getSelectedFiles();
						// Each selected entry goes through addFiles, so a chosen folder adds the
						// images directly inside it.
						for (int a = 0; a < f.length; a++)
							addFiles(files, f[a]);
					}
				} else if (src == remove) {
					// addFiles never adds a file twice, so removing one occurrence clears that
					// entry from the list.
					Object[] sel = list.getSelectedValues();
					for (int a = 0; a < sel.length; a++)
						files.removeElement(sel[a]);
				} else if (src == resize) {
					maxWidth.setEnabled(resize.isSelected());
					maxHeight.setEnabled(resize.isSelected());
				} else if (src == close) {
					dialog.setVisible(false);
				} else if (src == convert) {
					// With an empty list, no folder is asked for and nothing runs.
					if (files.size() == 0)
						return;
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setDialogTitle("Save the converted images in");
					if (fc.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION)
						return;
					final File folder = fc.getSelectedFile();
					// The files and settings are copied here on the event thread, so edits made
					// during a run do not change the batch in progress.
					final File[] toConvert = new File[files.size()];
					files.copyInto(toConvert);
					final String t = (String) type.getSelectedItem();
					// -1 turns shrinking off, because convert scales only when both limits are
					// positive.
					final int w = resize.isSelected() ? ((Number) maxWidth.getValue()).intValue() : -1;
					final int h = resize.isSelected() ? ((Number) maxHeight.getValue()).intValue() : -1;
					// Disabled so a second batch cannot start; the Runnable posted when the worker
					// finishes turns it back on.
					convert.setEnabled(false);
					Thread thread = new Thread("Batch Converter") {
						public void run() {
							// Runs off the event thread, so the dialog stays responsive during
							// long conversions.
							final String[] errors = convert(toConvert, folder, t, w, h, status);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									convert.setEnabled(true);
									// For example, 5 files with 2 errors gives "Converted 3 of 5
									// images."
									status.setText("Converted " + (toConvert.length - errors.length) + " of "
											+ toConvert.length + " images.");
									if (errors.length > 0) {
										StringBuffer sb = new StringBuffer("These images were not converted:");
										for (int a = 0; a < errors.length; a++)
											sb.append('\n').append(errors[a]);
										JOptionPane.showMessageDialog(dialog, sb.toString(), dialog.getTitle(),
												JOptionPane.ERROR_MESSAGE);
									}
								}
							});
						}
					};
					thread.start();
				}
			}
		};
		add.addActionListener(listener);
		remove.addActionListener(listener);
		resize.addActionListener(listener);
		convert.addActionListener(listener);
		close.addActionListener(listener);
		// The spinners start disabled to match the unchecked box; toggling resize re-enables them.
		maxWidth.setEnabled(false);
		maxHeight.setEnabled(false);

		JPanel options = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		options.add(new JLabel("Convert to:"), c);
		c.gridx++;
		options.add(type, c);
		c.gridx = 0;
		c.gridy++;
		options.add(resize, c);
		c.gridx++;
		JPanel size = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		size.add(maxWidth);
		size.add(new JLabel("x"));
		size.add(maxHeight);
		size.add(new JLabel("pixels"));
		options.add(size, c);

		JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		listButtons.add(add);
		listButtons.add(remove);
		JPanel center = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new java.awt.Dimension(360, 160));
		center.add(scroll, BorderLayout.CENTER);
		center.add(listButtons, BorderLayout.SOUTH);

		JPanel south = new JPanel(new BorderLayout());
		south.add(options, BorderLayout.NORTH);
		south.add(status, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		buttons.add(convert);
		south.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		if (msg != null)
			content.add(new JLabel(msg), BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return dialog;
	}

	/** Adds an image file, or the images in a folder, to the list once. */
	static void addFiles(DefaultListModel files, File f) {
		if (f.isDirectory()) {
			// Only the folder's direct children are listed, and subfolders are skipped, so there
			// is no recursion; children is null when the folder cannot be listed, which the loop
			// condition handles.
			File[] children = f.listFiles((FilenameFilter) ImageUtilities.getFilenameFilter());
			for (int a = 0; children != null && a < children.length; a++)
				if (!children[a].isDirectory() && !files.contains(children[a]))
					files.addElement(children[a]);
		} else if (!files.contains(f)) {
			files.addElement(f);
		}
	}

	/**
	 * Converts each file into folder as a file of the given type with the same name (and a
	 * number added if that name is taken), shrunk to fit maxWidth x maxHeight when both are
	 * positive.
	 * 
	 * @param status shows which file is being converted; may be null
	 * @return one line for each file that could not be converted
	 */
	public static String[] convert(File[] files, File folder, String type, int maxWidth, int maxHeight,
			final JLabel status) {
		Vector errors = new Vector();
		// Creates the output folder and any missing parents before the first write.
		folder.mkdirs();
		for (int a = 0; a < files.length; a++) {
			// Built as a final local so the Runnable can read it after the loop moves on; for
			// example, "Converting a.jpg (2 of 5)".
			final String note = "Converting " + files[a].getName() + " (" + (a + 1) + " of " + files.length + ")";
			if (status != null)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						status.setText(note);
					}
				});
			// A null image counts as an error and skips the file; the loop continues with the
			// rest.
			BufferedImage bi = ImageUtilities.getBufferedImage(files[a], false);
			if (bi == null) {
				errors.add(files[a].getName() + ": the image cannot be read.");
				continue;
			}
			if (maxWidth > 0 && maxHeight > 0)
				bi = ImageUtilities.createScaledImage(bi, maxWidth, maxHeight);
			// For any type other than png and gif, an image with alpha is drawn onto an opaque
			// white canvas, so transparent areas come out white.
			if (!type.equals("png") && !type.equals("gif") && bi.getColorModel().hasAlpha()) {
				// formats without transparency get the image over white
				BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = rgb.createGraphics();
				g.setColor(java.awt.Color.white);
				g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				bi = rgb;
			}
			String name = MiscIO.getFileNameWithoutSuffix(files[a].getName());
			File dest = new File(folder, name + "." + type);
			// If photo.png exists, the name becomes photo 2.png, then photo 3.png, and so on;
			// existing files are never overwritten.
			for (int n = 2; dest.exists(); n++)
				dest = new File(folder, name + " " + n + "." + type);
			String error = ImageUtilities.writeImage(bi, dest, type, null);
			if (error != null) {
				// A non-null result is the failure message; whatever was written is deleted, so no
				// partial file is left in the folder.
				dest.delete();
				errors.add(files[a].getName() + ": " + error);
			}
		}
		// The messages are in the order of the input files.
		return (String[]) errors.toArray(new String[errors.size()]);
	}
}
