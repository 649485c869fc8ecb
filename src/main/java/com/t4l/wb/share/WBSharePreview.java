package com.t4l.wb.share;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderPreview;

import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Preview that marks dropped members as linkable unless they came
 * from a local transfer.
 */
public class WBSharePreview extends WebBlenderPreview {

	public WBSharePreview(WebBlenderFrame frame, DocumentEditor editor){
		super(frame, editor);
		setDropEnabled(false); // disable dropping
	}

	// DROP
	boolean localTransfer = false;
	/**
	 * The flag is read by drop(Object, Point), which the superclass reaches during this call. So
	 * it must be set before super.drop runs.
	 */
	public void drop(DropTargetDropEvent e){
		localTransfer = e.isLocalTransfer(); // inform this of a local transfer
		super.drop(e);
	}
	/**
	 * Members from another application default to linkable. Members moved within this JVM default
	 * to not linkable.
	 */
	public VisualMember[] drop(Object obj, Point p)throws Exception{
		VisualMember[] m = super.drop(obj, p);
		setVisualMemberLinkable(m, !localTransfer);
		// The flag is reset after each drop, so a later drop that skips the event overload starts
		// as non-local (linkable).
		localTransfer = false;
		return m;
	}

	/**
	 * Sets "share.linkable" to the given value on each member
	 * that does not have it set yet.
	 */
	public void setVisualMemberLinkable(VisualMember[] m, boolean linklock){
		// Members that already carry "share.linkable" keep their value. Only unset ones take the
		// new default.
		for(int i = 0; i < m.length; i++){
			if(m[i].getValue("share.linkable") == null){
				m[i].setValue("share.linkable", new Boolean(linklock), true);
			}
		}
	}

}
