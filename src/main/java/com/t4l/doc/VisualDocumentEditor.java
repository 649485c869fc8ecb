package com.t4l.doc;

import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A DocumentEditor that shows its document in a VisualCanvasPanel.
 */
public interface VisualDocumentEditor extends DocumentEditor {
	/**
	 * ApplicationFrame reads the panel of the selected editor through this.
	 */
	VisualCanvasPanel getVisualCanvasPanel();

	void setVisualCanvasPanel(VisualCanvasPanel vcp);
}
