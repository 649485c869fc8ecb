package com.t4l.doc;

/**
 * An object that knows whether it is selected; a SelectionModel tells it when it joins or leaves
 * the selection.
 */
public interface Selectable {
	void setSelected(boolean selected);

	/**
	 * Whether the object is in its SelectionModel's selection now.
	 */
	boolean isSelected();
}
