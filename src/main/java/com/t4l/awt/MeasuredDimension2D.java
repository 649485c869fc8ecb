package com.t4l.awt;

import java.awt.geom.Dimension2D;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A width and height in pixels, inches or centimeters. Changing the units
 * converts the values at a resolution in pixels per inch.
 */
public class MeasuredDimension2D extends Dimension2D implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The unit codes also index the names in toString.
	 */
	public static final int PIXELS = 0;

	public static final int INCHES = 1;

	public static final int CENTIMETERS = 2;

	double width, height;

	int units;

	public MeasuredDimension2D(double width, double height, int units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public MeasuredDimension2D(MeasuredDimension2D d) {
		this(d.width, d.height, d.units);
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public void setSize(double w, double h) {
		width = w;
		height = h;
	}

	public int getUnits() {
		return units;
	}

	/** How many units of this kind make an inch at the resolution. */
	private static double perInch(int units, float resolution) {
		if (units == INCHES)
			return 1;
		if (units == CENTIMETERS)
			return 2.54;
		// For pixels, the units per inch are the resolution itself.
		return resolution;
	}

	/**
	 * Converts the width and height to other units.
	 * 
	 * @param resolution
	 *          pixels per inch; for example 300 pixels at 72 are 4.1667 inches.
	 */
	public void setUnits(int newUnits, float resolution) {
		if (newUnits == units)
			return;
		// This is a ratio of units per inch: 300 pixels at 72 give f = 1/72, or 4.1667 inches;
		// 2.54 cm to inches gives f = 1/2.54, or 1 inch.
		double f = perInch(newUnits, resolution) / perInch(units, resolution);
		width *= f;
		height *= f;
		units = newUnits;
	}

	public Object clone() {
		return new MeasuredDimension2D(this);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MeasuredDimension2D))
			return false;
		MeasuredDimension2D d = (MeasuredDimension2D) obj;
		return d.width == width && d.height == height && d.units == units;
	}

	public int hashCode() {
		return (int) (Double.doubleToLongBits(width) ^ Double.doubleToLongBits(height) * 31) + units;
	}

	public String toString() {
		String[] names = new String[] { "px", "in", "cm" };
		String u = units >= 0 && units < names.length ? names[units] : "?";
		return roundString(width, 2) + " x " + roundString(height, 2) + " " + u;
	}

	/**
	 * A number rounded to at most the given decimals, without trailing zeros:
	 * 1.2f gives "1.2", 2.0 gives "2", 3.14159 with 2 gives "3.14".
	 */
	public static String roundString(double d, int decimals) {
		// Rounds the exact binary value of d, half up.
		BigDecimal b = new BigDecimal(d).setScale(decimals, BigDecimal.ROUND_HALF_UP);
		b = b.stripTrailingZeros();
		// Stripping turns 100 into 1E+2 with a negative scale; scale 0 keeps the plain "100".
		if (b.scale() < 0)
			b = b.setScale(0);
		return b.toPlainString();
	}
}
