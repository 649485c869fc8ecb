/*
 * Provides two transitions, Ken Burns and Wheel, each drawn by choosing a sub-rectangle of the
 * frame, building a transform from it and the full frame with
 * AffineTransformUtils.createTransform, and painting through that transform. Ken Burns eases the
 * second image from a 60% crop out to the full frame, fading the first image out over the first
 * 40% of the run. Wheel moves a 60% crop of the first image across the frame while a sine term
 * swings the view between that crop and the full frame, and blends the second image in on top. The
 * option sets the direction; any option other than left, right or up takes the last branch.
 */
package com.t4l.transition;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 *	A provider of Ken Burns type transition effects.
 *
 *
 */

public class KenBurnsTransition implements TransitionRenderer {
	
	public static final String
		WHEEL_NAME = "Wheel",
		KEN_BURNS_NAME = "Ken Burns";

	/**
	 * Nothing is prepared or kept between frames, so these lifecycle calls do nothing.
	 */
	public void finishedTransition(String name, String option, Dimension d) {
	}

	public int getEstimatedPerformance(String name, String option) {
		return 1;
	}

	public String[] getNames(boolean returnRasterBased) {
		return new String[] {WHEEL_NAME,KEN_BURNS_NAME};
	}
	
	public String[] getOptions(String name) {
		// Both transitions offer the same four directions.
		return new String[] {DefaultTransitions.OPTION_LEFT,DefaultTransitions.OPTION_RIGHT,DefaultTransitions.OPTION_UP,DefaultTransitions.OPTION_DOWN};
	}

	public java.awt.Rectangle paintTransition(java.awt.Graphics2D gr2, BufferedImage image1, BufferedImage image2, String name, String option, float interval, boolean drawWholeImage) {
		return paintTransition(gr2, new com.t4l.image.BufferedImagePaintable(image1), new com.t4l.image.BufferedImagePaintable(image2), name, option, interval, drawWholeImage);
	}

	public java.awt.Rectangle paintTransition(java.awt.Graphics2D gr2, Paintable image1, Paintable image2, String name, String option, float interval, boolean drawWholeImage) {

		// The frame size is taken from the first image only.
		Rectangle region = new Rectangle(0,0,image1.getWidth(),image1.getHeight());
		AffineTransform oldTransform = gr2.getTransform();
		Composite oldComposite = gr2.getComposite();

		// The crop is 60% of each side; 0.35 is the largest offset, so a crop placed there ends at
		// 95%, and margin 0.2 centres it on the other axis. Width 1000 gives a crop 600 wide
		// starting at 350.
		float shrink = 0.6f, maximumDelta = 0.95f-shrink, zoomOut;
		float margin = (1-shrink)/2f;

		if (name.equals(KEN_BURNS_NAME)) {
			Rectangle2D.Float startRect, endRect;
			float cruise = 0.4f;
			if (option.equals(DefaultTransitions.OPTION_LEFT))
				// Pan left
				startRect = new Rectangle2D.Float(region.width*maximumDelta,region.height*margin,region.width*shrink,region.height*shrink);
			else if (option.equals(DefaultTransitions.OPTION_RIGHT))
				// Pan right
				startRect = new Rectangle2D.Float(region.width*.05f,region.height*margin,region.width*shrink,region.height*shrink);
			else if (option.equals(DefaultTransitions.OPTION_UP))
				// Pan up
				startRect = new Rectangle2D.Float(region.width*margin,region.height*maximumDelta,region.width*shrink,region.height*shrink);
			else
				// Pan down
				startRect = new Rectangle2D.Float(region.width*margin,region.height*.05f,region.width*shrink,region.height*shrink);

			// Eases from 0 to 1: interval 0 gives 0.5+0.5*sin(-π/2) = 0, 0.5 gives about 0.146,
			// and 1 gives 1.
			float fraction = (float)(.5+.5*Math.sin(Math.PI*(interval*interval-.5)));

			// Ramps from 0 to 1 over the first 40%, for example 0.5 at interval 0.2, and stays at
			// 1 afterwards.
			if (interval<cruise)
				zoomOut = interval/cruise;
			else
				zoomOut = 1f;
			endRect = new Rectangle2D.Float(
				(float)(startRect.getX()*(1-fraction) + region.getX()*fraction),
				(float)(startRect.getY()*(1-fraction) + region.getY()*fraction),
				(float)(startRect.getWidth()*(1-fraction) + region.getWidth()*fraction),
				(float)(startRect.getHeight()*(1-fraction) + region.getHeight()*fraction));



			AffineTransform t = AffineTransformUtils.createTransform(endRect, region);
			// transform concatenates onto the caller's transform rather than replacing it.
			gr2.transform(t);
			image2.paint(gr2,true);

			// The first image is drawn untransformed with alpha 1-zoomOut, fully opaque at
			// interval 0 and not drawn from 0.4 onward.
			if (zoomOut != 1f) {
				gr2.setTransform(oldTransform);
				gr2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f-zoomOut));
				image1.paint(gr2,true);
			}



		} else if (name.equals(WHEEL_NAME)) {
			Rectangle2D.Float startRect, endRect;

			// LEFT moves the crop from 5% to 35% across, RIGHT the reverse; UP and the last branch
			// do the same vertically.
			if (option.equals(DefaultTransitions.OPTION_LEFT)) {
				// Drop image from the left (make it slide right).
				startRect = new Rectangle2D.Float(region.width*.05f,region.height*.1f,region.width*shrink,region.height*shrink);
				endRect = new Rectangle2D.Float(region.width*maximumDelta,region.height*.1f,region.width*shrink,region.height*shrink);

			} else if (option.equals(DefaultTransitions.OPTION_RIGHT)) {
				startRect = new Rectangle2D.Float(region.width*maximumDelta,region.height*.1f,region.width*shrink,region.height*shrink);
				endRect = new Rectangle2D.Float(region.width*.05f,region.height*.1f,region.width*shrink,region.height*shrink);
			} else if (option.equals(DefaultTransitions.OPTION_UP)) {
				startRect = new Rectangle2D.Float(region.width*.1f,region.height*.05f,region.width*shrink,region.height*shrink);
				endRect = new Rectangle2D.Float(region.width*.1f,region.height*maximumDelta,region.width*shrink,region.height*shrink);
			} else {
				// Drop image from the bottom
				startRect = new Rectangle2D.Float(region.width*.1f,region.height*maximumDelta,region.width*shrink,region.height*shrink);
				endRect = new Rectangle2D.Float(region.width*.1f,region.height*.05f,region.width*shrink,region.height*shrink);
			}

			// Linear position of the crop between its start and end for this interval.
			Rectangle2D.Float temp = new Rectangle2D.Float(
				(float)(startRect.getX()*(1-interval) + endRect.getX()*interval),
				(float)(startRect.getY()*(1-interval) + endRect.getY()*interval),
				(float)(startRect.getWidth()*(1-interval) + endRect.getWidth()*interval),
				(float)(startRect.getHeight()*(1-interval) + endRect.getHeight()*interval));
			startRect = temp;

			float fraction;
			// The argument covers about 6.37 radians: interval 0 gives about 0.999 and 1 about
			// 0.995, both nearly the whole frame, while 0.5 gives about 0.003, nearly the bare
			// crop.
			fraction = (float)(.5-.5*Math.sin((.75+interval)*20D/Math.PI));

			endRect = new Rectangle2D.Float(
			(float)(startRect.getX()*(1-fraction) + region.getX()*fraction),
			(float)(startRect.getY()*(1-fraction) + region.getY()*fraction),
			(float)(startRect.getWidth()*(1-fraction) + region.getWidth()*fraction),
			(float)(startRect.getHeight()*(1-fraction) + region.getHeight()*fraction));

				// Form the transform
			AffineTransform t = AffineTransformUtils.createTransform(endRect, region);
			gr2.transform(t);
			image1.paint(gr2,true);

			// Apply a weak non-linear blending toward the new image
			fraction = 1f-(1f-interval)*(1f-interval)*(1f-interval);
			gr2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fraction));
			// The second image is drawn through the same transform, so both images share the zoom.
			image2.paint(gr2,true);
		}

   		// Restoring both keeps later painting by the caller unaffected.
   		gr2.setComposite(oldComposite);
		gr2.setTransform(oldTransform);

		// The whole frame is always reported as changed; drawWholeImage is not used.
		return region;
	}
	public void prepareTransition(String name, String option, Dimension d) {
	}


}
