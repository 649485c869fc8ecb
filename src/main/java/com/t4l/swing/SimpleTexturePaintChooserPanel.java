package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A grid of pattern swatches. Clicking one makes it the chosen pattern and notifies the change
 * listeners; setPattern puts any image in as the chosen (and, if new, an extra) pattern.
 */
public class SimpleTexturePaintChooserPanel extends JPanel {
	private final Vector patterns = new Vector();
	private final Vector changeListeners = new Vector();
	/**
	 * Zero rows means as many rows as needed, with six columns and 4-pixel gaps. The twelve
	 * built-in patterns fill two rows.
	 */
	private final JPanel grid = new JPanel(new GridLayout(0, 6, 4, 4));
	private BufferedImage selected;

	public SimpleTexturePaintChooserPanel() {
		super();
		add(grid);
		for (int i = 0; i < 12; i++)
			addPattern(makePattern(i));
		// The checks pattern is chosen at the start; selected is never null after this.
		selected = (BufferedImage) patterns.get(0);
	}

	/** Builds the built-in 8x8 black-on-white patterns. */
	static BufferedImage makePattern(int kind) {
		BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		// The white ground goes in first; every pattern draws black over it.
		g.fillRect(0, 0, 8, 8);
		g.setColor(Color.black);
		switch (kind) {
		case 0: g.fillRect(0, 0, 4, 4); g.fillRect(4, 4, 4, 4); break; // checks
		case 1: for (int y = 0; y < 8; y += 2) g.drawLine(0, y, 7, y); break; // horizontal lines
		case 2: for (int x = 0; x < 8; x += 2) g.drawLine(x, 0, x, 7); break; // vertical lines
		case 3: g.drawLine(0, 7, 7, 0); break; // diagonal /
		case 4: g.drawLine(0, 0, 7, 7); break; // diagonal \
		case 5: g.drawLine(0, 0, 7, 7); g.drawLine(0, 7, 7, 0); break; // cross hatch
		case 6: g.fillRect(1, 1, 2, 2); g.fillRect(5, 5, 2, 2); break; // dots
		case 7: g.drawLine(0, 3, 7, 3); g.drawLine(3, 0, 3, 7); break; // grid
		case 8: g.fillRect(0, 0, 8, 4); break; // wide stripes
		case 9: g.fillRect(0, 0, 4, 8); break; // wide columns
		// Every other pixel, shifted by one on each row: a one-pixel checkerboard that is half
		// black.
		case 10: for (int i = 0; i < 8; i++) for (int j = (i % 2); j < 8; j += 2) bi.setRGB(j, i, 0xff000000); break; // 50% grey
		// Every kind from 11 up gives rings.
		default: g.setStroke(new BasicStroke(1)); g.drawOval(1, 1, 5, 5); break; // rings
		}
		g.dispose();
		return bi;
	}

	private void addPattern(final BufferedImage image) {
		patterns.add(image);
		JComponent swatch = new JComponent() {
			protected void paintComponent(Graphics g0) {
				Graphics2D g = (Graphics2D) g0.create();
				// The tile is anchored at the swatch's top-left corner.
				g.setPaint(new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight())));
				g.fillRect(0, 0, getWidth(), getHeight());
				// Identity, not equality: the chosen image is the same object as its swatch's
				// image.
				g.setColor(image == selected ? Color.blue : Color.gray);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				if (image == selected)
					g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
				g.dispose();
			}
		};
		swatch.setPreferredSize(new Dimension(28, 28));
		swatch.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				select(image);
			}
		});
		grid.add(swatch);
		grid.revalidate();
	}

	private void select(BufferedImage image) {
		// Choosing the pattern that is already chosen fires no event.
		if (image == selected)
			return;
		selected = image;
		grid.repaint();
		fireChangeListeners();
	}

	/** Makes the image the chosen pattern (it is added to the grid when it is not one of them). */
	public void setPattern(BufferedImage image) {
		if (image == null)
			return;
		// An image already in the grid is not added a second time.
		if (!patterns.contains(image))
			addPattern(image);
		select(image);
	}

	/** The chosen pattern as a paint. */
	public Paint getTexture() {
		// A new paint on each call, with the tile anchored at the origin of user space.
		return new TexturePaint(selected, new Rectangle(0, 0, selected.getWidth(), selected.getHeight()));
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	protected void fireChangeListeners() {
		Object[] l = changeListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			try {
				((ChangeListener) l[i]).stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
