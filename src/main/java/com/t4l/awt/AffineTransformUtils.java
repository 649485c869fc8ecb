package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for affine transforms.
 */
public class AffineTransformUtils {

	/**
	 * The transform that maps one rectangle onto another: scaled on each axis and
	 * moved. For example, (0,0,50,50) onto (0,0,200,100) scales by 4 and 2.
	 */
	public static AffineTransform createTransform(Rectangle2D oldRect, Rectangle2D newRect) {
		// A zero width or height keeps scale 1 on that axis instead of dividing by zero.
		double sx = oldRect.getWidth() == 0 ? 1 : newRect.getWidth() / oldRect.getWidth();
		double sy = oldRect.getHeight() == 0 ? 1 : newRect.getHeight() / oldRect.getHeight();
		AffineTransform t = new AffineTransform();
		// Applied to points right to left: the old corner is moved to the origin, scaled, then
		// moved to the new corner.
		t.translate(newRect.getX(), newRect.getY());
		t.scale(sx, sy);
		t.translate(-oldRect.getX(), -oldRect.getY());
		return t;
	}

	/**
	 * The angle, in radians, by which the transform turns the x axis, from -PI to
	 * PI.
	 */
	public static double getRotationAngle(AffineTransform t) {
		// 0 for a transform that only scales and moves.
		return Math.atan2(t.getShearY(), t.getScaleX());
	}
}
