/*
 * Exports the frame's current canvas through ExportDialog on a separate thread, with the frame's
 * buttons locked during the export and unlocked in finally; export failures are printed, not
 * propagated.
 */
package com.t4l.wb;

import com.t4l.io.export.ExportDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.resources.Messages;

final class ExportCanvasThread extends Thread
{
	final WebBlenderFrame owner;
	ExportCanvasThread(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public void run()
	{
		VisualCanvas toExport = owner.getCanvas();
		// Nothing to export throws before the buttons are locked.
		if(toExport == null)
			throw new RuntimeException(Messages.getString("importImageMissing"));
		
		owner.lockButtons();
		try
		{
			ExportDialog.export(owner, toExport);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			owner.unlockButtons();
		}
	}
}
