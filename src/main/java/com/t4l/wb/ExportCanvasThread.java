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
		owner.lockButtons();
		VisualCanvas toExport = owner.getCanvas();
		// This throw comes after lockButtons and outside the try, so a null canvas leaves the
		// buttons locked.
		if(toExport == null)
			throw new RuntimeException(Messages.getString("importImageMissing"));
		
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
