/*
 * Paints blend, push, slide and wipe transitions from one Paintable to another onto a Graphics2D.
 * paintTransition chooses, by name and direction, a translation for each image, an optional clip
 * for the second image and an optional alpha composite, then paints the first image and the second
 * image through them, restoring the caller's transform, clip and composite after each pass. It
 * returns the rectangle treated as changed for this frame. For wipes, lastWipeRect carries the
 * previous frame's rectangle so later frames report only the newly revealed strip, and
 * finishedTransition clears it.
 */
package com.t4l.transition;

import com.t4l.OSTricks;
import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 *	A TransitionRenderer object that provides some basic
 *	transition effects such as blending, push, etc.
 *
 *
 */

public class BasicTransitions implements TransitionRenderer {

	////////////////////////////////////////////////////////////////////////////
	//
	// These are used to get the names and options.
	//
	////////////////////////////////////////////////////////////////////////////

	// These get the names and options from the strings files.
	private static Strings strings = new Strings("com/t4l/transition/BasicTransitions");
	/**
	 * Names and directions come from a strings resource, so their text depends on that resource;
	 * all checks against them use equals.
	 */
	public static final String
		PUSH        =  strings.get("push"),
		WIPE        =  strings.get("wipe"),
		SLIDE       =  strings.get("slide"),
		BLEND       =  strings.get("blend"),
		UP          =  strings.get("up"),
		DOWN        =  strings.get("down"),
		RIGHT       =  strings.get("right"),
		LEFT        =  strings.get("left");


	// These specify the names of the transitions that this
	// TransitionRenderer provides.
	public int getEstimatedPerformance(String name, String option) {
		return 0;
	}
	/**
	 * getNames copies this array, so a caller changing the returned array leaves this list as it
	 * is; the returnRasterBased flag is ignored.
	 */
	String[] names = new String[] {BLEND, PUSH, SLIDE, WIPE};
	public String[] getNames(boolean returnRasterBased) {
		String[] list = new String[names.length];
		System.arraycopy(names,0,list,0,names.length);
		return list;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// This gets ready to paint and also returns the possible options
	// for the transitions.
	//
	////////////////////////////////////////////////////////////////////////////


	public void prepareTransition(String name, String option, Dimension d) {
	}

	/**
	 * Wipe rectangle from the previous frame; null before the first wipe frame and again after
	 * finishedTransition.
	 */
	Rectangle lastWipeRect;
	public void finishedTransition(String name, String option, Dimension d) {
		lastWipeRect = null;
	}
	public String[] getOptions(String name) {
		// Blend and any unrecognised name get an empty option list rather than an error.
		String[] options = new String[0];
		if (name.equals(PUSH) || name.equals(SLIDE) || name.equals(WIPE)) {
			String[] directions = {LEFT,RIGHT,UP,DOWN};
			options = directions;
		}
		return options;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// This does the actual transition.
	//
	////////////////////////////////////////////////////////////////////////////

	BRepaintable repaintable1 = new BRepaintable();
	/**
	 * These two holders are instance fields reused on every call of the BufferedImage overload, so
	 * each call rebinds them to the new images.
	 */
	BRepaintable repaintable2 = new BRepaintable();

	public java.awt.Rectangle paintTransition(java.awt.Graphics2D g2, BufferedImage img1, BufferedImage img2, String name, String option, float percent, boolean redraw) {
		return paintTransition(g2, repaintable1.setBufferedImage(img1), repaintable2.setBufferedImage(img2), name, option, percent, redraw);
	}

	public java.awt.Rectangle paintTransition(java.awt.Graphics2D g2, Paintable transform1, Paintable transform2, String name, String option, float percent, boolean redraw) {
		// This is a little confusing.  I use a load of if/else's
		// to do this, so the nesting gets deep.
		Composite oldComposite = g2.getComposite();


		// Initialize some common stuff

		int width = transform1.getWidth();
		int height = transform1.getHeight();
		AffineTransform oldTransform = g2.getTransform();
		Shape oldClip = g2.getClip();
		// Stays null until a branch below sets it; every supported name sets it before drawing.
		Rectangle returnValue = null;
		AffineTransform transform1Trans = null;
		AffineTransform transform2Trans = null;
		Rectangle clip2 = null;
		AlphaComposite comp2 = null;



		// Where the real work starts.



		if (name == null || name.equals(BLEND)) {

			// Blending
			comp2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, percent);
			// The second image is painted with alpha equal to percent over the first, for example
			// 25% opacity at 0.25, so the whole frame changes.
			returnValue = new Rectangle(0,0,width,height);

		} else if (name.equals(PUSH) || name.equals(SLIDE) || name.equals(WIPE)) {
			// Push,slide,wipe

			int transform1xOffset = 0;
			int transform1yOffset = 0;
			if (name.equals(PUSH)) {
				// A null option acts as UP. The first image moves out by percent of its size,
				// rounded: height 200 at 0.3 gives (int)(-59.5) = -59.
				if (option == null || option.equals(UP))
					transform1yOffset = (int)(-height*percent+.5);
				else if (option.equals(DOWN))
					transform1yOffset = (int)(height*percent+.5);
				else if (option.equals(LEFT))
					transform1xOffset = (int)(-width*percent+.5);
				else if (option.equals(RIGHT))
					transform1xOffset = (int)(width*percent+.5);

				// The offset is added on top of a copy of the caller's transform, so any existing
				// scaling or translation still applies.
				transform1Trans = new AffineTransform(oldTransform);
				transform1Trans.translate(transform1xOffset,transform1yOffset);

				returnValue = new Rectangle(0,0,width,height);
			}

			int transform2xOffset = 0;
			int transform2yOffset = 0;
			// The second image starts one full size away and moves in: UP with height 200 at 0.3
			// gives (int)(140.5) = 140, so it sits 140 pixels down.
			if (name.equals(PUSH) || name.equals(SLIDE) ) {
				// Need some more offsets
				if (option == null || option.equals(UP))
					transform2yOffset = (int)(height-height*percent+.5);
				else if (option.equals(DOWN))
					transform2yOffset = (int)(-height+height*percent+.5);
				else if (option.equals(LEFT))
					transform2xOffset = (int)(width-width*percent+.5);
				else if (option.equals(RIGHT))
					transform2xOffset = (int)(-width+width*percent+.5);

				transform2Trans = new AffineTransform(oldTransform);
				transform2Trans.translate(transform2xOffset,transform2yOffset);

				// Only slide gets here with a null result, since push already covers the whole
				// frame; for LEFT with width 400 at 0.25 the offset is 300, and intersecting with
				// the frame leaves (300,0,100,height).
				if (returnValue == null) {
					returnValue = new Rectangle(transform2xOffset,transform2yOffset,width,height);
					returnValue = returnValue.intersection(new Rectangle(0,0,width,height));
				}
			} else if (name.equals(WIPE)) {
				Rectangle rect2 = null;
				boolean containsRectangle3 = true;
				// On the first wipe frame, or at percent 0, there is no earlier strip to subtract,
				// so the whole wipe rectangle is returned instead.
				if (lastWipeRect == null || percent == 0)
					containsRectangle3 = false;
				// The second image is clipped to the wiped rectangle.  When
				// a previous wipe rectangle is known, only the strip revealed
				// since then is returned as the changed area.
				if (option == null || option.equals(UP)) {
					// An UP wipe grows from the bottom: height 200 at 0.3 gives y 140 and height
					// 60; if the last frame's y was 160, the returned strip is y 140 with height
					// 20.
					rect2 = new Rectangle(0,height-(int)(percent*height+.5),width,(int)(percent*height+.5));
					if (containsRectangle3)
						returnValue = new Rectangle(0,rect2.y,width,lastWipeRect.y-rect2.y);

				} else if (option.equals(DOWN)) {
					// DOWN and RIGHT grow from the top or left edge, so the new strip runs from
					// the end of the last rectangle to the end of the new one.
					rect2 = new Rectangle(0,0,width,(int)(percent*height+.5));
					if (containsRectangle3)
						returnValue = new Rectangle(0,lastWipeRect.y+lastWipeRect.height,width,rect2.y+rect2.height-(lastWipeRect.y+lastWipeRect.height));

				} else if (option.equals(LEFT)) {
					rect2 = new Rectangle(width-(int)(percent*width+.5),0,(int)(percent*width+.5),height);
					if (containsRectangle3)
						returnValue = new Rectangle(rect2.x,0,lastWipeRect.x-rect2.x,height);


				} else if (option.equals(RIGHT)) {
					rect2 = new Rectangle(0,0,(int)(percent*width+.5),height);
					if (containsRectangle3)
						returnValue = new Rectangle(lastWipeRect.x+lastWipeRect.width,0,rect2.x+rect2.width-(lastWipeRect.x+lastWipeRect.width),height);
				}
				// Only the second image is clipped to the wiped area; it is not moved.
				clip2 = rect2;

				if (!containsRectangle3)
					returnValue = rect2;

				// Saved so the next frame can work out only the strip it adds.
				lastWipeRect = rect2;
			}
		} else {
			// Any name other than the four handled here is rejected; a null name is drawn as a
			// blend.
			throw new IllegalArgumentException("This transitions plug-in doesn't support the \""+name+"\" transition.");
		}


		// When OSTricks.usingWindows is set, the whole frame is reported as changed, replacing any
		// partial rectangle worked out above.
		if (OSTricks.usingWindows)
			returnValue = new Rectangle(0,0,width,height);

		// Done with the meat of the method.



		// Draw the first image
		if (transform1Trans != null) g2.setTransform(transform1Trans);
		// clip intersects with the current clip; unless redraw is set, painting is also limited to
		// the changed rectangle so unchanged pixels are left alone.
		g2.clip(new Rectangle(0,0,width,height));
		if (!redraw)
			g2.clip(returnValue);
		transform1.paint(g2,true);
		// Restored before the second pass so its clips start from the caller's state and not from
		// the first image's translation.
		g2.setTransform(oldTransform);
		g2.setClip(oldClip);


		// Draw the second image
		g2.clip(new Rectangle(0,0,width,height));
		if (!redraw)
			g2.clip(returnValue);

		// Both frame clips are set before the translation, so they stay fixed in the caller's
		// space while the second image moves; clip2 is only set for wipes, which have no
		// translation.
		if (transform2Trans != null) g2.setTransform(transform2Trans);
		if	(clip2 != null) g2.clip(clip2);
		// The alpha composite is only set for blend, so the other effects paint the second image
		// opaquely.
		if (comp2 != null) g2.setComposite(comp2);
		transform2.paint(g2,true);
		g2.setTransform(oldTransform);
		g2.setClip(oldClip);
		// The caller's transform, clip and composite are all put back before returning.
		g2.setComposite(oldComposite);

		return returnValue;
	}
}
