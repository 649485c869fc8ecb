/*
 * Masks an image with a shape. filter turns src into a VisualMember, maps its bounds onto the
 * image rectangle, paints it into a separate image and composites that onto the input with DstIn,
 * so only the covered parts stay visible. isFilterRunning reports whether a call is in progress.
 */
package com.t4l.raster.filters;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.CoolEdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class CoolEdge extends ImageFilter {

	Object src = null;
	boolean filterRunning = false;

	public CoolEdge() {
		this(null);
	}

	/**
	 * A null src is replaced by the editor's default edge shape.
	 */
	public CoolEdge(Object src) {
		this.src = src;
		if (src == null) {
			setSrc(CoolEdgeEditor.getDefaultEdge());
		}
	}

	public void setSrc(Object src) {
		this.src = src;
	}

	public Object getSrc() {
		return src;
	}

	public String getName() {
		return "fxCoolEdge";
	}

	public void filter(BufferedImage bi) {
		filterRunning = true;
		VisualMember cooledge = null;
		try {
			// Only the first member built from src is used; a failure is printed and leaves
			// cooledge null, which ends the call below with the image unchanged.
			cooledge = VisualMember.createVisualMember(src, null)[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cooledge == null) {
			System.err.println("No valid shape specified for CoolEdge filter to use.");
			filterRunning = false;
			return;
		}
		// Dropping any earlier transform makes getBounds give the shape's own bounds, so the new
		// fit does not stack on an old one.
		cooledge.removeTransform();

		// add transform to fit the edge shape into the image bounds

		Rectangle2D orect = cooledge.getBounds();
		Rectangle2D nrect = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
		AffineTransform t = AffineTransformUtils.createTransform(orect, nrect);

		cooledge.setTransform(t);

		// paint into a new image

		BufferedImage edge = MiscAWT.paint(new Object[] { cooledge }, null, false, false, true);

		bi.getWidth();
		bi.getHeight();

		if (OSTricks.usingTiger) {
			ImageUtilities.prepImageForTiger(bi);
			ImageUtilities.prepImageForTiger(edge);
		}

		Graphics2D g = (Graphics2D)bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		// keep only the parts of the image covered by the edge shape
		g.setComposite(AlphaComposite.DstIn);
		g.drawImage(edge, 0, 0, null);
		g.dispose();

		ImageUtilities.checkinImage(edge);
		filterRunning = false;
	}

	/**
	 * The copy is built from the same src object.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new CoolEdge(src);
	}

	transient CoolEdgeEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new CoolEdgeEditor(this);
		}
		return editor;
	}

	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof CoolEdgeEditor) {
			this.editor = (CoolEdgeEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new CoolEdgeEditor(this);
		}
	}

	public boolean isFilterRunning() {
		return filterRunning;
	}
}
