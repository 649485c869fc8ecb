package com.t4l.wb;

import com.t4l.io.export.ExportDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.resources.Messages;

final class ExportCanvasesThread extends Thread
{
	final WebBlenderFrame owner;
	ExportCanvasesThread(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public void run()
	{
		owner.lockButtons();
		VisualCanvas[] toExport = owner.group.getAllCanvases();
		// A null array throws after lockButtons and outside the try, so the buttons stay locked.
		if(toExport == null)
			throw new RuntimeException(Messages.getString("importImagesMissing"));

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
