package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints through another Printable. With <code>rasterize</code> on, each page is drawn into an
 * image at twice screen resolution and the image is printed, for printer drivers that render
 * shapes and transparency poorly.
 */
public class MacProxyPrintable implements Printable {
	/** Whether pages are printed as images. */
	public static boolean rasterize = false;

	private static final int SCALE = 2;

	private final Printable printable;

	public MacProxyPrintable(Printable printable) {
		this.printable = printable;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (!rasterize)
			return printable.print(g, pf, pageIndex);
		// The page size is rounded up and then scaled. For example, a 612 x 792 page gives a 1224
		// x 1584 image.
		int w = (int) Math.ceil(pf.getWidth()) * SCALE;
		int h = (int) Math.ceil(pf.getHeight()) * SCALE;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D ig = image.createGraphics();
		// A new RGB image is black, so it is filled white for the unpainted parts to print as
		// blank paper.
		ig.setColor(java.awt.Color.white);
		ig.fillRect(0, 0, w, h);
		ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The Printable keeps drawing in page units while each unit covers SCALE pixels.
		ig.scale(SCALE, SCALE);
		int result;
		try {
			result = printable.print(ig, pf, pageIndex);
		} finally {
			ig.dispose();
		}
		// This is checked before anything is drawn, so a page past the end prints nothing.
		if (result == NO_SUCH_PAGE)
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// The image is drawn back at page size, which shrinks it by SCALE.
			g2.drawImage(image, 0, 0, (int) Math.ceil(pf.getWidth()), (int) Math.ceil(pf.getHeight()), null);
		} finally {
			g2.dispose();
		}
		return PAGE_EXISTS;
	}
}
