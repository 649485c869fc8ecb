package com.t4l.awt;

/**
 * An object whose fill can be switched on and off.
 */
public interface HasOptionalFill {

	/**
	 * Whether the fill is painted at all.
	 */
	public boolean isFillActive();

	public void setFillActive(boolean b);
}
