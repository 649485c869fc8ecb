/*
 * Builds the fixed list of property editors for the Web Blender editing panel and sets a cap on
 * the panel's width. initEditors takes the selection model and document manager from the given
 * frame and constructs each editor. It groups some editors into CompoundObjectEditor instances and
 * collects everything into a Vector in a fixed order before returning it as an array. The frame's
 * share mode decides whether five of the editors are included. The text box compound editor is
 * also kept in a field, so it stays reachable after initEditors returns.
 */
package com.t4l.wb;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.AltTagEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.swing.DisplaysPanels;
import com.t4l.wb.editor.WBAddToAllEditor;
import com.t4l.wb.editor.WBBackgroundFillableEditor;
import com.t4l.wb.editor.WBCanvasApplyToAllEditor;
import com.t4l.wb.editor.WBCanvasFillableEditor;
import com.t4l.wb.editor.WBCanvasNameEditor;
import com.t4l.wb.editor.WBCanvasViewEditor;
import com.t4l.wb.editor.WBEditMenuEditor;
import com.t4l.wb.editor.WBExportVisualMemberEditor;
import com.t4l.wb.editor.WBFlattenEditor;
import com.t4l.wb.editor.WBFontEditor;
import com.t4l.wb.editor.WBImageModeEditor;
import com.t4l.wb.editor.WBLimitedFillableEditor;
import com.t4l.wb.editor.WBLinkEditor;
import com.t4l.wb.editor.WBLockEditor;
import com.t4l.wb.editor.WBNameEditor;
import com.t4l.wb.editor.WBScrollPaneEditor;
import com.t4l.wb.editor.WBSoundEditor;
import com.t4l.wb.editor.WBTextLinkEditor;
import com.t4l.wb.editor.WBVisualTextBoxEditor;
import com.t4l.wb.resources.Messages;

import java.util.Vector;

/**
 * A panel displayed in an application frame.
 * 
 */
public class WebBlenderEditingPanel extends EditingPanel implements
DisplaysPanels {


	/**
	 * Set from the constructor argument after super(frame) returns. initEditors works from its own
	 * parameter, not from this field.
	 */
	WebBlenderFrame frame;
	/**
	 * Null until initEditors runs, then replaced on every call to it.
	 */
	CompoundObjectEditor textBoxEditor;

	/**
	 * Constructs the editing panel. Performs all the necessary initialization
	 * functions.
	 * 
	 * @param frame  the parent frame
	 */
	public WebBlenderEditingPanel(WebBlenderFrame frame) {
		super(frame);
		this.frame = frame;
	}

	/**
	 * Casts f to WebBlenderFrame, so any other ApplicationFrame throws ClassCastException. The
	 * lock editor is created first but appended last. Outside share mode the array holds 19
	 * editors; in share mode the text-link, image-mode, name, alignment and export-member editors
	 * are skipped, leaving 14.
	 */
	public Editor[] initEditors(final ApplicationFrame f) {
		WebBlenderFrame wf = (WebBlenderFrame) f;
		SelectionModel s = f.getSelectionModel();
		DocumentManager d = f.getDocumentManager();

		Editor lockEditor = new WBLockEditor(s, d, this);
		Vector objectEditors = new Vector();
		objectEditors.add(new WBCanvasViewEditor(wf));
		objectEditors.add(new WBEditMenuEditor(wf));

		// Editors for all displayed objects
		CompoundObjectEditor fillEditor = new CompoundObjectEditor(new Editor[] { new WBLimitedFillableEditor(
				wf, s, d), new WBBackgroundFillableEditor(f),
				new WBScrollPaneEditor(s, d) });

		textBoxEditor = new CompoundObjectEditor(new WBFontEditor(s, d, this),
				new WBVisualTextBoxEditor(s, d));

		// Bundles the canvas fill and canvas apply-to-all editors into one entry. Like fillEditor
		// above, which bundles three editors, it counts as a single element of the returned array.
		CompoundObjectEditor canvasEditor = new CompoundObjectEditor(
				new WBCanvasFillableEditor(s, d, wf),
				new WBCanvasApplyToAllEditor(s, d, wf.getRepaintable(), wf));
		objectEditors.add(new WBLinkEditor(wf, s, d, this));
		objectEditors.add(textBoxEditor);
		objectEditors.add(fillEditor);
		// Constructed in every mode, but appended only when the frame is not in share mode.
		WBTextLinkEditor tle = new WBTextLinkEditor(wf, s, d);
		if (!wf.isShareMode())
			objectEditors.add(tle);
		objectEditors.add(new SpellCheckEditor(s, d, false));
		objectEditors.add(new OrderEditor(s, d));
		if (!wf.isShareMode())
			objectEditors.add(new WBImageModeEditor(s, d));
		objectEditors
				.add(new WBAddToAllEditor(s, d, wf.getRepaintable(), wf));
		objectEditors.add(new WBCanvasNameEditor(wf));
		if (!wf.isShareMode())
			objectEditors.add(new WBNameEditor(s, d));
		objectEditors.add(new AltTagEditor(s, d));
		if (!wf.isShareMode())
			objectEditors.add(new AlignmentEditor(s, d));
		if (!wf.isShareMode())
			objectEditors.add(new WBExportVisualMemberEditor(s, d, Messages
					.getString("menuExportMember"), f.getApplicationName()));
		objectEditors.add(new WBFlattenEditor(f));
		objectEditors.add(canvasEditor);
		objectEditors.add(new WBSoundEditor(s, d, wf));
		objectEditors.add(lockEditor);
		// The raw Vector holds Objects, so an Editor array of exactly the right size is passed to
		// toArray and the result is cast back to Editor[].
		Editor[] e = new Editor[objectEditors.size()];
		e = (Editor[]) objectEditors.toArray(e);
		return e;
	}

	/**
	 * @see com.t4l.swing.DisplaysPanels#getMaximumWidth()
	 */
	public int getMaximumWidth() {
		// A fixed cap that does not depend on which editors were built or on share mode.
		return 230;
	}
}
