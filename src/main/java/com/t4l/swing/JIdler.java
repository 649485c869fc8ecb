package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small spinning "busy" indicator. Calls to start() and stop() are counted: the indicator
 * spins while more starts than stops have been made, so several jobs can share one idler.
 * When idle it paints nothing.
 */
public class JIdler extends JComponent {
	private static final int SPOKES = 12;
	private int starts = 0;
	private int frame = 0;
	/**
	 * Every 80 ms the brightest spoke moves on by one of the twelve.
	 */
	private final Timer timer = new Timer(80, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			frame = (frame + 1) % SPOKES;
			repaint();
		}
	});

	public JIdler() {
		setOpaque(false);
		setPreferredSize(new Dimension(16, 16));
		setMinimumSize(new Dimension(16, 16));
	}

	/** Adds one reason to spin. */
	public synchronized void start() {
		starts++;
		// Only the first start starts the timer; later ones just add to the count.
		if (starts == 1)
			timer.start();
		repaint();
	}

	/** Removes one reason to spin; the idler stops when none is left. */
	public synchronized void stop() {
		// Extra stops are ignored so the count never goes below zero.
		if (starts > 0)
			starts--;
		if (starts == 0) {
			timer.stop();
			repaint();
		}
	}

	/** Stops spinning whatever the number of starts. */
	public synchronized void stopAll() {
		starts = 0;
		timer.stop();
		repaint();
	}

	public synchronized boolean isActive() {
		return starts > 0;
	}

	protected void paintComponent(Graphics g0) {
		if (!isActive())
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		float r = size / 2f;
		g.translate(getWidth() / 2f, getHeight() / 2f);
		// The stroke is a tenth of the size wide, but at least one pixel.
		g.setStroke(new BasicStroke(Math.max(1f, size / 10f), BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		Color fg = getForeground() == null ? Color.black : getForeground();
		for (int i = 0; i < SPOKES; i++) {
			// Age 0 is the current frame's spoke; older ones fade, alpha falling from 255 to 255 -
			// 11*200/12 = 72.
			int age = (frame - i + SPOKES) % SPOKES;
			int alpha = 255 - age * 200 / SPOKES;
			g.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), alpha));
			double a = 2 * Math.PI * i / SPOKES;
			double c = Math.cos(a), s = Math.sin(a);
			// Spokes run from 45% to 90% of the radius, leaving the middle empty.
			g.drawLine((int) Math.round(c * r * 0.45), (int) Math.round(s * r * 0.45),
					(int) Math.round(c * r * 0.9), (int) Math.round(s * r * 0.9));
		}
		g.dispose();
	}
}
