/*
 * Export editor that starts its save dialog in the MiscIO.mydocuments folder and rejects VisualBox
 * objects, leaving every other object to the inherited acceptance test.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualBox;

import java.io.File;

public class WBExportVisualMemberEditor extends ExportVisualMemberEditor {

	public WBExportVisualMemberEditor(SelectionModel model, DocumentManager m,	String menuItemName, String nameOfApp) {
		super(model, m, menuItemName, nameOfApp);
	}
	
	public File getDefaultSaveDirectory() {
		return new File(MiscIO.mydocuments);
	}
	
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualBox) {
			return false;
		}
		return super.acceptsObject(obj);
	}
}
