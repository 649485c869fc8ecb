package com.t4l.editor;

import com.t4l.doc.SelectionModel;

/**
 * The base of an editor of a page's grid. A document editor keeps its grid editor under the key
 * "canvas grid editor key"; the {@link CanvasDimensionsEditor} asks it to update its panel when
 * the page's units change, so that it shows the grid in the new units.
 */
public abstract class CanvasGridEditor extends Editor {
	public CanvasGridEditor(SelectionModel selectionModel) {
		// Takes the selection model through which the editor sees the selection.
		super(selectionModel);
	}
}
