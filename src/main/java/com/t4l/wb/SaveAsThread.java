/*
 * Performs Save As on a separate thread with the frame's buttons locked. The current destination
 * is recorded as the last saved file before save() runs. If save leaves no destination, for
 * example because the user cancelled, the previous file is restored so the document keeps it.
 */
package com.t4l.wb;

import com.t4l.UserCancelledException;

import java.io.File;

final class SaveAsThread extends Thread
{
	final ActionHandler handler;
	SaveAsThread(final ActionHandler o)
	{
		handler = o;
	}

	public void run()
	{
		handler.owner.lockButtons();
		try
		{
			WebBlenderFrame.WebBlenderFileDocumentEditor docEditor = (WebBlenderFrame.WebBlenderFileDocumentEditor)handler.owner.documentManager.getSelectedDocumentEditor();
			File prevSavedFile = docEditor.getSavedFile();
			docEditor.setLastSavedFile(prevSavedFile);
			// clearing the saved file makes save() ask for a new destination
			docEditor.setSavedFile(null);
			try
			{
				docEditor.save();
			}
			catch(UserCancelledException e){}
			if(docEditor.getSavedFile() == null)
			    docEditor.setSavedFile(prevSavedFile);

		}
		catch(Exception e2)
		{
			e2.printStackTrace();
		}
		finally
		{
			handler.owner.unlockButtons();
		}
	}
}
