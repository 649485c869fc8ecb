/*
 * Publishes the top-level children of the frame's canvas group, cast to HTMLExporter, to files
 * through FileHTMLWriter on a separate thread with the buttons locked. A progress monitor sized to
 * the page count appears and the write runs only when the writer reports isWriting. Non-fatal
 * errors are reported afterwards, and finally closes the monitor and unlocks the buttons.
 */
package com.t4l.wb;

import com.t4l.html.FileHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.swing.ProgressMonitor;
import com.t4l.wb.resources.Messages;

final class PublishHtmlThread extends Thread
{
	final WebBlenderFrame owner;
	PublishHtmlThread(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public void run()
	{
		owner.lockButtons();
		HTMLExporter[] exportedObjects = new HTMLExporter[owner.group.getRealChildCount()];
		ProgressMonitor progressMonitor = null;
		for(int i = 0; i < owner.group.getRealChildCount(); i++)
			exportedObjects[i] = (HTMLExporter)owner.group.getChildAt(i);
		try
		{
			FileHTMLWriter ex = new FileHTMLWriter(owner.frame);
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
