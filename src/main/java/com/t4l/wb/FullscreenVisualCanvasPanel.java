/*
 * Subclass of VisualCanvasPanel that adds no behavior; both constructors pass the editor, and
 * optionally a canvas, straight to the superclass.
 */
package com.t4l.wb;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * Specialization of VisualCanvasPanel.
 */
public class FullscreenVisualCanvasPanel extends VisualCanvasPanel {

	public FullscreenVisualCanvasPanel(DocumentEditor host) {
		super(host);
	}
	
	public FullscreenVisualCanvasPanel(DocumentEditor host,
			VisualCanvas canvas) {
		super(host, canvas);
	}

	
}
