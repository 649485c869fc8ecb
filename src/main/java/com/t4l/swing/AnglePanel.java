/*
 * Presses and drags on the dial go through track, which measures the pointer's direction from the
 * center, stores it in angle, repaints and notifies the listeners; paintComponent draws the circle
 * and a needle from that same field.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A dial for an angle in radians (0 pointing right, growing clockwise on the screen, as the
 * rotation of an AffineTransform). Dragging the dial sets the angle and fires an ActionEvent for
 * each change; setAngle fires nothing.
 */
public class AnglePanel extends JComponent {
	private float angle = 0;
	private final Vector listeners = new Vector();

	public AnglePanel() {
		setPreferredSize(new Dimension(24, 24));
		setOpaque(false);
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				track(e);
			}

			public void mouseDragged(MouseEvent e) {
				track(e);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	private void track(MouseEvent e) {
		if (!isEnabled())
			return;
		// atan2 gives -π to π, and screen y grows downward: a point straight below the center (dx
		// 0, dy 10) gives π/2.
		double dx = e.getX() - getWidth() / 2.0;
		double dy = e.getY() - getHeight() / 2.0;
		// At the exact center the direction is undefined, so the angle is left as it is.
		if (dx == 0 && dy == 0)
			return;
		float a = (float) Math.atan2(dy, dx);
		if (a == angle)
			return;
		angle = a;
		repaint();
		fireActionPerformed();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float a) {
		angle = a;
		repaint();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	protected void fireActionPerformed() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
		// Copying the listeners first lets one add or remove listeners while the event is being
		// delivered.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}

	protected void paintComponent(Graphics g0) {
		// A copy keeps the hint and color changes off the caller's Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Leaves a 2-pixel margin on each side: a 24×24 dial draws a 20-pixel circle.
		float size = Math.min(getWidth(), getHeight()) - 4;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		g.setColor(Color.white);
		g.fill(new Ellipse2D.Float(cx - size / 2, cy - size / 2, size, size));
		g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
		g.draw(new Ellipse2D.Float(cx - size / 2, cy - size / 2, size, size));
		g.draw(new Line2D.Float(cx, cy, (float) (cx + Math.cos(angle) * size / 2),
				(float) (cy + Math.sin(angle) * size / 2)));
		g.dispose();
	}
}
