package com.t4l.math;

/**
 * The straight line y = slope * x + intercept, given by two of its points.
 */
public class LinearFunction {
	private final double slope;

	private final double intercept;

	/**
	 * Makes the line through the points (x1, y1) and (x2, y2), which must have different x.
	 */
	public LinearFunction(double x1, double y1, double x2, double y2) {
		if (x1 == x2)
			throw new IllegalArgumentException("The two points must have different x values (" + x1 + ").");
		// For example, (0, 1) and (2, 5) give slope 2 and intercept 1.
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	/** Returns y for the given x. */
	public double evaluate(double x) {
		return slope * x + intercept;
	}

	/** Returns x for the given y; the line must not be horizontal. */
	public double evaluateInverse(double y) {
		// The slope is exactly 0 only when y1 equals y2.
		if (slope == 0)
			throw new ArithmeticException("A horizontal line has no inverse.");
		return (y - intercept) / slope;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof LinearFunction))
			return false;
		LinearFunction f = (LinearFunction) obj;
		// Lines made from different points are equal only if rounding gives exactly the same slope
		// and intercept.
		return f.slope == slope && f.intercept == intercept;
	}

	public int hashCode() {
		long b = Double.doubleToLongBits(slope) * 31 + Double.doubleToLongBits(intercept);
		return (int) (b ^ (b >>> 32));
	}

	public String toString() {
		return "y = " + slope + " * x + " + intercept;
	}
}
