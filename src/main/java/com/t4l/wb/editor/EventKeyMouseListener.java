/*
 * Stores each mouse press's event time, as a Long, in the given editor's eventKey field,
 * overwriting the previous value.
 */
package com.t4l.wb.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EventKeyMouseListener extends MouseAdapter {
	final WBAddToAllEditor editor;

	EventKeyMouseListener(WBAddToAllEditor editor) {
		this.editor = editor;
	}

	public void mousePressed(MouseEvent e) {
		editor.eventKey = new Long(e.getWhen());
	}
}
