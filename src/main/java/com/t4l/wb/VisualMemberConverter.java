package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;

/**
 * This object can take any "visual" object and create
 * a BufferedImage paintable in just a few lines.
 */
public class VisualMemberConverter {

	/**
	 * Returns null if any step fails, so callers must check for null rather than catch an
	 * exception.
	 */
	public static BufferedImage getBufferedImage(Object obj){
		try{
			VisualMember[] members = 
				VisualMember.createVisualMember(obj, null);
			return(MiscAWT.paint(members, null, false, false, true));
		}catch(Exception ex){
			return(null);
		}
	}

}
