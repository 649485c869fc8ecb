/*
 * Imports a batch of files on a background thread and turns each one into zero or more canvases.
 * Every canvas is collected in order and handed to the frame in a single addCanvas call at the
 * end, while a progress monitor reports which file is being processed. When the frame has a theme,
 * any file the WebBlender filter rejects is wrapped in a themed page. Other files are parsed, and
 * members such as text boxes are placed on a new page. Each resulting canvas gets a thumbnail and
 * is cached before being added. The frame's shared themeReader is created lazily and reset to the
 * current theme before each use.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ProgressMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.Vector;

final class ImportFilesThread
	extends Thread
{
	final WebBlenderFrame wbFrame;
	
	private final File[] files;
	
	
	ImportFilesThread(WebBlenderFrame wbFrame, File[] files)
	{
		this.wbFrame = wbFrame;
		this.files = files;
	}
	
	
	@Override
	public void run()
	{
		ProgressMonitor monitor = wbFrame.showProgressMonitor(Messages.getString("importingFilesMessage1"), Messages.getString("importingFilesTitle"));
		
		// The progress value is set to the index before each file is processed, so three files
		// show 0, 1 and 2 out of 3.
		monitor.setMaximum(this.files.length);
		
		Vector<VisualCanvas> newCanvasVector = new Vector<VisualCanvas>();
		
		for(int i = 0; i < this.files.length; i++)
		{
			File f = this.files[i];
			
			// Cancellation is checked between files; throwing here skips the final addCanvas, so
			// canvases gathered from earlier files are never added.
			if(monitor.isCancelled())
			{
				throw new UserCancelledException();
			}
			
			monitor.setNote("" + Messages.getString("importingFilesMessage2") + f.getName());
			
			monitor.setProgress(i);
			
			
			PreferenceManager prefs = wbFrame.getDocumentEditor().getPreferenceManager();
			
			
			String fname = MiscIO.getFileNameWithoutSuffix(f);
			
			Object obj = null;
			
			URL theme = wbFrame.getTheme();
			
			//with a theme, anything that isn't a WebBlender document is wrapped in a themed page
			if(theme != null && ! (Tech4Learning.WB_FILEFILTER.accept(f.getParentFile(), f.getName())))
			{
				if(wbFrame.themeReader == null)
				{
					wbFrame.themeReader = new WebBlenderThemeReader();
				}
				
				wbFrame.themeReader.setTheme(theme);
				
				obj = wbFrame.themeReader.getPageCanvas(f, null);
			}
			else
			{
				
				//try to parse as a regular visual
				
				try
				{
					// If parsing throws, obj stays null and none of the type branches below match,
					// so the file adds nothing.
					obj = wbFrame.parse(f, monitor, false);
					
					if(obj instanceof VisualCanvas)
					{
						obj = ((VisualCanvas) obj).convertToVisualMember(true);
					}
				}
				catch(Exception e)
				{
					//files that can't be parsed are skipped
				}
			}
			
			if(obj instanceof VisualTextBox)
			{
				// The bounds are read before wrapping so the scroll pane can take over the same
				// area the text box occupied.
				Rectangle2D rect = ((VisualTextBox) obj).getBounds(false);
				
				VisualScrollPane vsp = VisualScrollPane.create(((VisualTextBox) obj), false, false, null);
				vsp.setBounds(rect);
				if(vsp.isVerticalScrollBarCapable())
				{
					vsp.setVerticalScrollBarVisible(true);
				}
				
				obj = vsp;
			}
			
			
			//generate a thumbnail
			
			Dimension thumbSize = new Dimension(76, 57);
			
			//cache all
			
			if(obj instanceof VisualCanvas)
			{
				((VisualCanvas) obj).setName(fname);
				if(thumbSize != null)
				{
					ImageUtilities.checkinImage(((VisualCanvas) obj).getThumbnail(null, thumbSize, false));
				}
				((VisualCanvas) obj).cache();
				newCanvasVector.add((VisualCanvas) obj);
			}
			else if(obj instanceof VisualMember)
			{
				VisualMember tempVM = (VisualMember) obj;
				
				VisualCanvas vc = null;
				
				if(theme != null)
				{
					// Uses the shared themeReader, creating it here if no earlier file did, and
					// resets it to the current theme.
					if(wbFrame.themeReader == null)
					{
						wbFrame.themeReader = new WebBlenderThemeReader();
					}
					wbFrame.themeReader.setTheme(theme);
					vc = wbFrame.themeReader.getPageCanvas(tempVM, null, f.getName());
				}
				else
				{
					// Without a theme, the member goes on a blank white page sized from
					// preferences, falling back to 800x600 when no value is stored.
					vc = new VisualCanvas(Color.white, prefs.getInt("WebBlender.defaultWidth", 800), prefs.getInt("WebBlender.defaultHeight", 600), true);
					
					wbFrame.fitMemberOnCanvas(vc, tempVM);
					
					vc.add(tempVM, true);
				}
				
				vc.setName(fname);
				
				if(thumbSize != null)
				{
					ImageUtilities.checkinImage(vc.getThumbnail(null, thumbSize, false));
				}
				
				vc.cache();
				
				newCanvasVector.add(vc);
			}
			else if(obj instanceof VisualCanvasGroup)
			{
				// The canvases of a group are added as they are and are not renamed after the
				// file.
				VisualCanvas[] canvasArray = ((VisualCanvasGroup) obj).getCanvases();
				
				for(int j = 0; j < canvasArray.length; j++)
				{
					if(thumbSize != null)
					{
						ImageUtilities.checkinImage(canvasArray[j].getThumbnail(null, thumbSize, false));
					}
					
					canvasArray[j].cache();
					
					newCanvasVector.add(canvasArray[j]);
				}
			}
		}
		
		// No per-file progress applies while the frame adds the canvases, so the bar switches to
		// indeterminate.
		monitor.setIndeterminate(true);
		wbFrame.addCanvas(newCanvasVector.toArray(new VisualCanvas[newCanvasVector.size()]), true, false);
		
		monitor.finish();
	}
}
