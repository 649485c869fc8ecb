package com.t4l.awt;

/**
 * Something that can be asked to repaint an object it shows.
 */
public interface Repaintable {

	/** Repaints the area occupied by the given object. */
	public void repaint(Object obj);
}
