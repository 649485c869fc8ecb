package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Told of every edit (each ActionManager adds one): the thumbnails of the pages whose
 * contents the edit changed are out of date.
 */
public class ThumbnailActionListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
		// Events from other sources are ignored.
		if (!(e.getSource() instanceof Action))
			return;
		Object[] obj = ((Action) e.getSource()).getChangedObjects();
		for (int i = 0; obj != null && i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				VisualCanvas c = ((VisualComponent) obj[i]).getCanvas();
				// Components not on a canvas have no thumbnail to update.
				if (c != null)
					c.contentsModified();
			}
		}
	}
}
