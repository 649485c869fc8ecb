package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A button showing a picture from a URL as a thumbnail (fitted into a square, loaded in the
 * background), with a name below it. The address of the picture the button stands for is kept
 * in its "src" client property.
 */
public class ImageButton extends JButton {
	private final int size;
	private final URL imageURL;

	/**
	 * @param imageURL the picture shown (a thumbnail)
	 * @param src the address of the picture the button stands for
	 * @param name the text under the thumbnail (may be null)
	 * @param size the side of the square the thumbnail is fitted into
	 */
	public ImageButton(URL imageURL, String src, String name, int size) {
		super(name);
		this.imageURL = imageURL;
		this.size = size;
		putClientProperty("src", src);
		setToolTipText(name);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		// Room around the square for the button's margins and the name below: 20 wider and 40
		// taller than the thumbnail.
		setPreferredSize(new Dimension(size + 20, size + 40));
		// The picture is read off the event thread so the button appears at once; being a daemon,
		// the thread does not keep the program running.
		Thread t = new Thread("ImageButton " + imageURL) {
			public void run() {
				load();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public URL getImageURL() {
		return imageURL;
	}

	private void load() {
		try {
			BufferedImage bi = ImageIO.read(imageURL);
			// ImageIO returns null for a format it cannot read; the button then keeps its text
			// alone.
			if (bi == null)
				return;
			final ImageIcon icon = new ImageIcon(fit(bi, size));
			// The icon is set on the event thread, as Swing requires.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setIcon(icon);
				}
			});
		} catch (Exception e) {
			System.err.println("Unable to load " + imageURL + ": " + e);
		}
	}

	/** The image scaled (down or up) to fit a size x size square, keeping its proportions. */
	static Image fit(BufferedImage bi, int size) {
		// The smaller ratio makes the longer side equal size: a 400x200 image at size 96 becomes
		// 96x48.
		float s = Math.min(size / (float) bi.getWidth(), size / (float) bi.getHeight());
		// At least one pixel each way, so a very thin image still gives a valid image.
		int w = Math.max(1, Math.round(bi.getWidth() * s)), h = Math.max(1, Math.round(bi.getHeight() * s));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return out;
	}
}
