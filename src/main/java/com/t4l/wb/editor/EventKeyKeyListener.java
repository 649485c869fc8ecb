/*
 * Stores each key press's event time, as a Long, in the given editor's eventKey field.
 */
package com.t4l.wb.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EventKeyKeyListener extends KeyAdapter {
	final WBAddToAllEditor editor;

	EventKeyKeyListener(WBAddToAllEditor editor) {
		this.editor = editor;
	}

	public void keyPressed(KeyEvent e) {
		editor.eventKey = new Long(e.getWhen());
	}
}
