/*
 * Saves the project as a template on a separate thread with the buttons locked. First, each page
 * whose name equals WebBlenderThemeReader.PAGE_KEY receives transient export values: the frame's
 * ThemePreviewMaker, created once and kept on the frame, as both preview makers, and a 300 by 300
 * large preview size. The editor then records its current file as last saved, is marked as a
 * template and has its file cleared. Finally saveFile runs with the template type, and a
 * cancellation is ignored.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.io.File;

final class SaveTemplateThread extends Thread
{
	final WebBlenderFrame owner;
	SaveTemplateThread(final WebBlenderFrame frame)
	{
		owner = frame;
	}

	public void run()
	{
		owner.lockButtons();
		try
		{
			if(owner.themeCanvasPreviewMaker == null)
				owner.themeCanvasPreviewMaker = owner.new ThemePreviewMaker();
			
			VisualCanvasGroup vcg = owner.getGroup();
			VisualCanvas[] vcs = vcg.getAllCanvases();
			for(int i = 0; i < vcs.length; i++)
			{
				if(vcs[i].getName().equals(WebBlenderThemeReader.PAGE_KEY))
				{
					vcs[i].setTransientValue(
						"export.preview.maker",
						owner.themeCanvasPreviewMaker
					);
					vcs[i].setTransientValue(
						"export.large.preview.maker",
						owner.themeCanvasPreviewMaker
					);
					vcs[i].setTransientValue(
						"export.large.preview",
						new Dimension(300, 300)
					);
				}
			}
			WebBlenderFrame.WebBlenderFileDocumentEditor docEditor = (WebBlenderFrame.WebBlenderFileDocumentEditor)owner.documentManager.getSelectedDocumentEditor();
			File prevSavedFile = docEditor.getSavedFile();
			docEditor.setLastSavedFile(prevSavedFile);
			docEditor.setTemplate(true);
			docEditor.setSavedFile(null);
			try
			{
				docEditor.saveFile(Tech4Learning.WEBBLENDER_TEMPLATE);
			}
			catch(UserCancelledException e){}
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
		}
		finally
		{
			owner.unlockButtons();
		}
	}
}
