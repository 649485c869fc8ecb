/*
 * Supplies the frame's media library panel. It opens in icon view only when no view mode has been
 * stored, and it turns off searching and Pics4Learning. Before building special folders, it moves
 * the older preference family to the new name. Supported animation files are added straight to the
 * frame as animations.
 */
package com.t4l.wb;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;

public class WebBlenderLibraryPanel
	extends LibraryPanel
{
	WebBlenderFrame wbFrame;
	
	public WebBlenderLibraryPanel(ApplicationFrame frame)
	{
		super(frame);
		
		// The frame passed in must be a WebBlenderFrame, or this cast throws ClassCastException.
		this.wbFrame = (WebBlenderFrame) frame;
		
		if(PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY, -1) == -1)
		{
			this.setViewMode(LibraryPanel.ICON_MODE);
		}
	}
	
	@Override
	public void buildSpecialFolders()
	{
		// The rename runs before the superclass builds the folders, so that code sees the settings
		// under the new family name.
		PreferenceManager.roaming.renameFamily("webblender.library", "library");
		
		super.buildSpecialFolders();
	}
	
	@Override
	public boolean allowSearching()
	{
		return false;
	}
	
	@Override
	public boolean allowPics4Learning()
	{
		return false;
	}
	
	@Override
	protected void fileSelected(String id, Object obj, Point2D location)
	{
		//animations are added directly; everything else goes through the default handling
		if(obj instanceof File)
		{
			File f = (File) obj;
			
			if(VisualAnimation.isSupportedAnimation(f))
			{
				VisualMember m = new VisualAnimation(this.wbFrame.getRepaintable(), f, null);
				
				// A null id leaves the animation with whatever default name its constructor gave
				// it.
				if(id != null)
				{
					m.setName(id);
				}
				
				this.frame.add(m, location, 0);
				
				return;
			}
		}
		
		super.fileSelected(id, obj, location);
	}
}
