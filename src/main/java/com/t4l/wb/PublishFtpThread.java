/*
 * Publishes the top-level children of the frame's canvas group, each cast to HTMLExporter, through
 * FTPHTMLWriter on a separate thread with the buttons locked. The writer is built against
 * owner.frame. Only when it reports isWriting does a progress monitor appear, sized to the page
 * count, and the write run. Non-fatal errors are reported afterwards, and finally closes the
 * monitor and unlocks the buttons.
 */
package com.t4l.wb;

import com.t4l.html.FTPHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.wb.resources.Messages;

final class PublishFtpThread extends Thread
{
	final WebBlenderFrame owner;
	PublishFtpThread(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public void run()
	{
		owner.lockButtons();
		HTMLExporter[] exportedObjects = new HTMLExporter[owner.group.getRealChildCount()];
		for(int i = 0; i < owner.group.getRealChildCount(); i++)
			exportedObjects[i] = (HTMLExporter)owner.group.getChildAt(i);
		ProgressMonitor progressMonitor = null;
		try
		{
			FTPHTMLWriter ex = new FTPHTMLWriter(owner.frame);
			if(ex.isWriting())
			{
				progressMonitor = owner.showProgressMonitor("", Messages.getString("publishingSiteDialogTitle"));
				progressMonitor.setMaximum(exportedObjects.length);
				ex.write(exportedObjects, progressMonitor);
				progressMonitor.finish();
			}
			ex.reportNonFatalErrors();
		}
		catch(Exception e)
		{
			if(progressMonitor != null)
				progressMonitor.finish();
			e.printStackTrace();
		}
		finally
		{
			if(progressMonitor != null)
				progressMonitor.finish();
			owner.unlockButtons();
		}
	}
}
