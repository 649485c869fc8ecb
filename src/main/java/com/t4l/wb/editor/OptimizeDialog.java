/*
 * Modal dialog that flattens the selected visual members into one raster image, previews it
 * encoded as PNG or as JPEG, and shows the resulting file size. The constructor builds the layout
 * and wires the listeners, then calls setMembers, which validates and sorts the members, picks a
 * default format and calls writeImage. Every change of format, quality or background colour runs
 * writeImage again, refreshing the shared fields bi and data. On OK, saveChanges writes those
 * results to a temp file and replaces the members with one VisualImage through a single combined
 * action.
 */
package com.t4l.wb.editor;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.ColorWell;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

class OptimizeDialog extends JDialog {
	JTextPane text = new JTextPane();
	JLabel label1 = new JLabel("Image Format:");
	JPanel formatRow = new JPanel(new GridBagLayout());
	JPanel row1 = new JPanel(new GridBagLayout());
	JPanel row2 = new JPanel(new GridBagLayout());
	JPanel options = new JPanel(new GridBagLayout());

	JRadioButton jpegButton = new JRadioButton("JPEG");

	JLabel sizeLabel = new JLabel("File Size: ??? K");

	JRadioButton pngButton = new JRadioButton("PNG");

	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");

	ColorWell well = new ColorWell(Color.gray);
	JLabel wellLabel = new JLabel("Background Color:");

	JSlider quality = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
	JLabel qualityLabel = new JLabel("Image Quality:");

	JLabel qualityText = new JLabel(new StringBuffer("(").append(
			quality.getValue()).append(")").toString());
	/**
	 * Counter raised around programmatic colour changes so actionListener ignores the events they
	 * cause; as a counter, nested adjustments stay guarded until the outermost one ends.
	 */
	int adjustingColor;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingColor > 0)
				return;
			writeImage();
		}
	};

	ChangeListener changeListener = new ChangeListener() {
		// Controls follow the event's source: events from the PNG button disable the background
		// well and quality slider, because PNG is painted with no background and has no quality
		// setting; events from the JPEG button enable them, and slider events leave them as they
		// are.
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src == pngButton) {
				well.setEnabled(false);
				wellLabel.setEnabled(false);
				quality.setEnabled(false);
				qualityLabel.setEnabled(false);
			} else if (src == jpegButton) {
				well.setEnabled(true);
				wellLabel.setEnabled(true);
				quality.setEnabled(true);
				qualityLabel.setEnabled(true);
			}
			qualityText
					.setText(new StringBuffer("(").append(quality.getValue())
							.append(")").toString());
			writeImage();
		}
	};
	ApplicationFrame frame;

	/**
	 * The fields imagePanel, windowListener and buttonListener are declared further down, but
	 * field initializers run before this body, so they already exist here.
	 */
	public OptimizeDialog(JFrame frame, VisualMember[] m,
			ApplicationFrame applicationFrame) {
		super(frame, "Optimize For Web", true);
		this.frame = applicationFrame;
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(8, 8, 3, 8);

		getContentPane().add(text, c);

		Insets l = new Insets(3, 8, 3, 3);
		// The same constraints object is reused, so each add keeps every earlier setting unless it
		// is reset; insets l applies to the format row, size label and both option rows.
		c.gridy++;
		c.insets = l;
		getContentPane().add(formatRow, c);
		c.gridy++;
		getContentPane().add(sizeLabel, c);
		c.gridy++;
		getContentPane().add(row1, c);
		c.gridy++;
		getContentPane().add(row2, c);
		c.gridy++;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(imagePanel, c);

		c.gridy++;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		getContentPane().add(options, c);

		// Set up the row panels
		c.gridx = 0;
		// In each row the empty panel gets weightx 1 and takes the spare width, keeping the
		// controls packed to the left.
		c.gridy = 0;
		c.weightx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 6);
		formatRow.add(label1, c);
		c.gridx++;
		formatRow.add(jpegButton, c);
		c.gridx++;
		formatRow.add(pngButton, c);
		c.gridx++;
		c.weightx = 1;
		JPanel fluff = new JPanel();
		formatRow.add(fluff, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		row1.add(wellLabel, c);
		c.gridx++;
		row1.add(well, c);
		fluff = new JPanel();
		c.weightx = 1;
		row1.add(fluff, c);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		row2.add(qualityLabel, c);
		c.gridx++;
		row2.add(quality, c);
		c.gridx++;
		row2.add(qualityText, c);
		fluff = new JPanel();
		c.weightx = 1;
		row2.add(fluff, c);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		// Here the filler comes first, so it pushes Cancel and OK to the right edge.
		fluff = new JPanel();
		options.add(fluff, c);
		c.gridx++;
		c.weightx = 0;
		options.add(cancelButton, c);
		c.gridx++;
		options.add(okButton, c);

		// Add button group
		ButtonGroup group = new ButtonGroup();
		group.add(pngButton);
		group.add(jpegButton);

		// The listeners are attached before setMembers so that selecting the default format button
		// there already sets the enabled state of the JPEG controls and triggers a preview.
		pngButton.addChangeListener(changeListener);
		jpegButton.addChangeListener(changeListener);
		quality.addChangeListener(changeListener);

		setMembers(m);

		getRootPane().setDefaultButton(okButton);

		well.addActionListener(actionListener);

		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);

		text.setEditable(false);
		text.setOpaque(false);

		addWindowListener(windowListener);

		imagePanel.setMode(BufferedImagePanel.MOVE_MODE);
	}

	protected void cleanUp() {
	}

	WindowListener windowListener = new WindowCloseHandler(this);

	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == cancelButton) {
				cleanUp();
				setVisible(false);
				return;
			} else {
				saveChanges();
				setVisible(false);
			}
		}
	};

	VisualMember[] m;

	BufferedImage bi;

	/**
	 * The JPEG bytes are reused from the last writeImage, so the saved file has exactly the
	 * quality and size shown; PNG is encoded again from bi. The new image takes the members'
	 * combined bounds and is inserted at the index of the first sorted member, and remove and add
	 * run as one combined action. Exceptions are only printed, and the dialog is still hidden
	 * afterwards.
	 */
	public void saveChanges() {
		try {
			File file;
			byte[] b;
			if (pngButton.isSelected()) {
				file = FileManager.createTempFile(null, "image", "png", true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PngImageToolkit.exportPNG(bi, out, true);
				b = out.toByteArray();
			} else {
				file = FileManager.createTempFile(null, "image", "jpg", true);
				b = data;
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(b);
			out.close();

			VisualImage vi = new VisualImage(file, null);

			vi.setBounds(MiscAWT.getBounds(m));
			VisualCanvas parent = m[0].getCanvas();
			int index = parent.getIndex(m[0]);
			DocumentEditor docEditor = frame.getDocumentEditor();
			RemoveAction removeAction = new RemoveAction(docEditor, m);
			AddAction addAction = new AddAction(docEditor, parent, vi, index,
					false, AddAction.TYPE_NORMAL);
			CombinedAction action = new CombinedAction(removeAction, addAction);
			frame.getActionManager().perform(action);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	BufferedImagePanel imagePanel = new BufferedImagePanel();

	byte[] data;

	/**
	 * Any animation or locked member throws before any state changes. The array must be non-empty,
	 * and m[0]'s canvas supplies the default background colour and the sort order.
	 */
	public void setMembers(VisualMember[] m) {
		for (int i = 0; i < m.length; i++) {
			if (m[i] instanceof VisualAnimation) {
				throw new RuntimeException(
						"You cannot flatten an animation.  "
								+ "JPEGs and PNGs cannot be used to encode an animation.");
			}
			if (m[i].isLocked()) {
				throw new RuntimeException(
						"At least one of these objects is locked, you cannot optimize locked objects.");
			}
		}

		VisualCanvas vc = m[0].getCanvas();
		Paint p = vc.getFill();

		if (p instanceof Color) {
			adjustingColor++;
			well.setColor((Color) p);
			adjustingColor--;
		}

		TreeNode[] tn = vc.sortChildren(m);
		// The sorted copy is stored before a format button is selected below, because that
		// selection triggers writeImage, which paints this.m.
		this.m = new VisualMember[tn.length];
		for (int i = 0; i < tn.length; i++) {
			this.m[i] = (VisualMember) tn[i];
		}

		// A single image keeps its own format: an original file with extension jpg or jpeg selects
		// JPEG, and any other extension selects PNG; other selections default to PNG.
		if (m.length == 1 && m[0] instanceof VisualImage) {
			VisualImage vi = (VisualImage) m[0];
			text.setText("You have an image selected.");
			String ext = MiscIO.getFileType(vi.getOriginalFile(), false);
			ext = ext.toLowerCase();
			if (ext.equals("jpeg") || ext.equals("jpg")) {
				jpegButton.setSelected(true);
			} else {
				pngButton.setSelected(true);
			}
		} else if (m.length == 1) {
			text
					.setText("You have an object selected.  By default it will be exported as a PNG.");
			pngButton.setSelected(true);
		} else {
			text.setText(new StringBuffer("You have ").append(m.length)
					.append(
							" objects selected.  They would not normally be "
									+ "exported as 1 image, but here you can flatten "
									+ "them together as 1 image if you like.")
					.toString());

			pngButton.setSelected(true);
		}
		lastSetMembers = System.currentTimeMillis();
		writeImage();
	}

	long lastSetMembers = 0;

	JPGEncoder jpgEncoder = new JPGEncoder();

	/**
	 * Paints the members, with no background colour when PNG is selected, and then measures or
	 * encodes the result. The preview's preferred size is capped at 500 in each dimension plus 30
	 * of padding: an 800 by 300 image gives 530 by 330.
	 */
	protected void writeImage() {

		if (bi == null) {
			ImageUtilities.checkinImage(bi);
		}
		Color background = well.getColor();
		if (pngButton.isSelected())
			background = null;

		bi = MiscAWT.paint(m, background, false, false, true);

		Dimension d = new Dimension(bi.getWidth(), bi.getHeight());

		if (d.width > 500) {
			d.width = 500;
		}

		if (d.height > 500) {
			d.height = 500;
		}
		d.width += 30;
		d.height += 30;

		imagePanel.setPreferredSize(d);
		imagePanel.setForcedZoom("ZOOM TO 100");
		try {
			if (pngButton.isSelected()) {
				imagePanel.setImage(bi);
				// The PNG is written only to the counting stream to get its size, and data is
				// cleared, so saveChanges encodes it again.
				FakeOutputStream out = new FakeOutputStream();
				PngImageToolkit.exportPNG(bi, out, true);
				out.close();
				data = null;
				long l = out.getLength();
				sizeLabel.setText(new StringBuffer("File Size: ").append(
						describeSize(l)).toString());

			} else {
				// The JPEG is encoded at the slider's quality from 0 to 100 and kept in data, then
				// decoded again for the preview so that the panel shows its compression.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int qualityInt = quality.getValue();
				JimiWriter writer = Jimi.createJimiWriter("image/jpeg", out);

				JPGOptions options = new JPGOptions();
				options.setQuality(qualityInt);
				writer.setOptions(options);
				writer.setSource(bi);
				writer.putImage(out);
				out.close();
				data = out.toByteArray();
				imagePanel.setImage(ImageUtilities.createBufferedImage(data,
						"jpeg"));

				long l = data.length;
				sizeLabel.setText(new StringBuffer("File Size: ").append(
						describeSize(l)).toString());
			}
		} catch (Exception e) {
			// On failure the unencoded image is shown and the size label reports the error.
			e.printStackTrace();
			sizeLabel.setText("Unknown File Size: Error Occurred");
			imagePanel.setImage(bi);
		}
	}

	/**
	 * Uses kilobytes of 1024 bytes up to 1024 KB and megabytes above that, each formatted by the
	 * float overload: 1536 bytes gives "1.5 KB", and 3,000,000 bytes gives 2.861 MB, shown as "2.9
	 * MB".
	 */
	protected String describeSize(long size) {
		float k = size / 1024f;
		if (k > 1024) {
			float m = (size / 1024f) / 1024f;
			return new StringBuffer(String.valueOf(describeSize(m))).append(
					" MB").toString();
		} else {
			return new StringBuffer(String.valueOf(describeSize(k))).append(
					" KB").toString();
		}
	}

	/**
	 * Rounds to one decimal by scaling by ten, adding 0.5 and truncating: 2.861 becomes 28.61,
	 * then 29.11, then 29, which gives 2.9.
	 */
	protected String describeSize(float f) {
		int i = (int) (f * 10 + .5f);
		f = i;
		f = f / 10.0f;
		return Float.toString(f);
	}

}
