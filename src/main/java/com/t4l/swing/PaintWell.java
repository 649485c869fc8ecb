package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A small swatch showing a paint. Clicking it (or pressing space or enter when it has focus)
 * opens a chooser; choosing a paint there, or calling setPaint with a different paint, fires
 * an ActionEvent to the listeners.
 */
public class PaintWell extends JComponent {
	/**
	 * Null means no paint: the well shows only its white ground and the chooser starts on white.
	 */
	private Paint paint;
	private boolean supportsPaints;
	/**
	 * Listeners are called in the order they were added.
	 */
	private final Vector listeners = new Vector();

	public PaintWell(Paint paint, boolean supportsPaints) {
		this.paint = paint;
		this.supportsPaints = supportsPaints;
		setPreferredSize(new Dimension(30, 20));
		setMinimumSize(new Dimension(20, 16));
		setFocusable(true);
		setOpaque(false);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (isEnabled()) {
					// Focus is taken first, so the well has the focus outline while the chooser is
					// open.
					requestFocus();
					choose();
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)) {
					// Consumed, so the same key is not handled again further along.
					e.consume();
					choose();
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The outline colour depends on hasFocus(), so every focus change needs a repaint.
				repaint();
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	public void setSupportsPaints(boolean b) {
		supportsPaints = b;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Changes the paint; listeners hear of it only when it differs from the current one.
	 */
	public void setPaint(Paint p) {
		// Null-safe equality: an equal paint neither repaints nor fires, so a listener that sets
		// the same paint again cannot loop.
		if (p == null ? paint == null : p.equals(paint))
			return;
		paint = p;
		repaint();
		fireActionPerformed();
	}

	/**
	 * Opens the chooser in a modal dialog and takes its paint when it is closed with OK.
	 */
	protected void choose() {
		Paint start = paint == null ? Color.white : paint;
		PaintChooserPanel chooser = new PaintChooserPanel(start, supportsPaints);
		if (chooser.showDialog(this, chooser.getDialogTitle()) == SaveablePanel.OK_OPTION)
			setPaint(chooser.getPaint());
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	protected void fireActionPerformed() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "paint");
		// A snapshot, so a listener may add listeners while the event is being fired.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		// One less than the size, because drawRect covers w + 1 pixels: a 30x20 well gets w = 29,
		// h = 19.
		int w = getWidth() - 1, h = getHeight() - 1;
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		if (paint != null) {
			g.setPaint(paint);
			// Inset by 2, leaving a white pixel inside the outline on every side. For width 30,
			// the paint covers x 2..27, pixel 28 stays white and the outline is at 29.
			g.fillRect(2, 2, w - 3, h - 3);
		}
		if (!isEnabled()) {
			// A white wash at alpha 150 of 255 greys out a disabled well.
			g.setColor(new Color(255, 255, 255, 150));
			g.fillRect(0, 0, w, h);
		}
		g.setColor(hasFocus() ? new Color(61, 97, 132) : Color.gray);
		g.drawRect(0, 0, w, h);
		g.dispose();
	}
}
