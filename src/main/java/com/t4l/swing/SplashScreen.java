package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * A borderless window showing a start-up image, centred on the screen, with a line of status
 * text along its bottom edge. The status text is static: setDisplayText changes it on the splash
 * screen that is showing.
 */
public class SplashScreen extends JWindow {
	private static String displayText = "";
	/**
	 * The most recently constructed splash screen; setDisplayText repaints this one.
	 */
	private static SplashScreen current;
	private final BufferedImage image;

	private final JComponent canvas = new JComponent() {
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.drawImage(image, 0, 0, null);
			String s = getDisplayText();
			if (s != null && s.length() > 0) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(new Font("Dialog", Font.PLAIN, 11));
				FontMetrics fm = g.getFontMetrics();
				g.setColor(Color.black);
				// The baseline sits 6 pixels plus the descent above the bottom, so descenders stay
				// inside. Height 300 with descent 3 gives baseline 291.
				g.drawString(s, 8, getHeight() - 6 - fm.getDescent());
			}
			g.dispose();
		}
	};

	public SplashScreen(BufferedImage image) {
		this.image = image;
		canvas.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		getContentPane().add(canvas);
		pack();
		// Null centres the window on the screen.
		setLocationRelativeTo(null);
		current = this;
	}

	/**
	 * Synchronized with setDisplayText, because the text is set from other threads and read while
	 * painting.
	 */
	public static synchronized String getDisplayText() {
		return displayText;
	}

	/**
	 * Changes the status line of the splash screen (it is repainted on the event thread, which
	 * is free while the program starts up on the main thread).
	 */
	public static void setDisplayText(String s) {
		SplashScreen splash;
		synchronized (SplashScreen.class) {
			// Null is stored as empty text, which paints no status line.
			displayText = s == null ? "" : s;
			splash = current;
		}
		// The repaint happens outside the lock. Swing's repaint may be called from any thread.
		if (splash != null)
			splash.canvas.repaint();
	}
}
