package com.t4l.awt;

import java.awt.Paint;

/**
 * An object that is filled with a paint.
 */
public interface Fillable {

	public Paint getFill();

	/**
	 * Changes the paint the object is filled with.
	 */
	public void setFill(Paint p);
}
