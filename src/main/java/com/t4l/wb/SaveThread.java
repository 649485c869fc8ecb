/*
 * Saves the selected document through its FileDocumentEditor on a separate thread, keeping the
 * frame's buttons locked until saving finishes; errors are printed.
 */
package com.t4l.wb;

import com.t4l.doc.FileDocumentEditor;

final class SaveThread extends Thread
{
	final ActionHandler handler;
	SaveThread(final ActionHandler o)
	{
		handler = o;
	}

	public void run()
	{
		handler.owner.lockButtons();
		try
		{
			FileDocumentEditor docEditor = (FileDocumentEditor)handler.owner.documentManager.getSelectedDocumentEditor();
			docEditor.save();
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
