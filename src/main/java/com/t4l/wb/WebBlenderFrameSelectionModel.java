/*
 * Turns a null or empty selection into the current canvas. A canvas group in the first slot is
 * replaced by the current canvas, written into the caller's array, after a stack trace is printed.
 */
package com.t4l.wb;

import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualCanvasGroup;

final class WebBlenderFrameSelectionModel extends SimpleSelectionModel
{
	final WebBlenderFrame owner;
	WebBlenderFrameSelectionModel(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public boolean setSelection(Object[] obj)
	{
		if(obj == null || obj.length == 0)
		    obj = new Object[] {owner.getCanvas()};
		if(obj[0] instanceof VisualCanvasGroup)
		{
			Thread.dumpStack();
			obj[0] = owner.getCanvas();
		}
		
		return super.setSelection(obj);
	}
}
