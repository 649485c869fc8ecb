package com.t4l.awt;

/**
 * An object drawn with an opacity from 0 (invisible) to 1 (opaque).
 */
public interface HasTransparency {

	/**
	 * The opacity, 0 for invisible up to 1 for opaque.
	 */
	public float getAlpha();

	public void setAlpha(float alpha);
}
