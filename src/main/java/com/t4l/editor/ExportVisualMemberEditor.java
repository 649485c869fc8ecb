/*
 * Adds an export menu item that writes the selected visual members to a file through an
 * XMLZipWriter. The item's listener reads the selection: one VisualMember is exported as is, while
 * a selection of several has its non-member entries dropped and the remaining members cloned and
 * grouped into a single VisualGroup. The one-argument export looks up the frame of the selected
 * document editor, then the four-argument export asks for a destination if none is given and
 * writes the file. updatePanel enables the item whenever at least one member is selected, and
 * updateObjectMenu places it in the Object menu.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Editor for the selection of VisualMembers, which exports them 
 * to a file. Several selected members are exported as one group.
 * 
 */
public class ExportVisualMemberEditor extends Editor {
	SelectionModel model;
	JMenuItem exportItem;
	DocumentManager docManager;
	String nameOfApp;
	public ExportVisualMemberEditor(
			SelectionModel model, 
			DocumentManager m, 
			String menuItemName, 
			String nameOfApp) {
		super(model);
		exportItem = new JMenuItem(menuItemName);
		this.nameOfApp = nameOfApp;
		selectionModel = model;
		docManager = m;
        exportItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Object[] s = selectionModel.getSelection();
				// A single selected object that is not a member raises an error naming its class,
				// while any other count of selected objects goes to the grouping path.
				if (s.length != 1 || !(s[0] instanceof VisualMember)) {
					if (s.length == 1) {
						throw new RuntimeException(Messages
								.getString("ExportVisualMemberEditor.ExportTypeError") + s[0].getClass().getName() //$NON-NLS-1$
								+ Messages.getString("ExportVisualMemberEditor.1") //$NON-NLS-1$
						);
					} else {
						// The first pass counts members, replaces each with a clone and nulls
						// every other entry, so the group is built from copies. For example, [A,
						// label, B] becomes [A', null, B'] with ctr 2, and the second pass packs
						// this into s2 = [A', B'].
						int ctr = 0;
						for (int i = 0; i < s.length; i++) {
							if (s[i] instanceof VisualMember) {
								ctr++;
								s[i] = ((VisualMember) s[i]).clone();
							} else s[i] = null;
						}
						VisualMember[] s2 = new VisualMember[ctr];
						ctr = 0;
						for (int i = 0; i < s.length; i++) {
							if (s[i] instanceof VisualMember) s2[ctr++] = (VisualMember) s[i];
						}
						VisualGroup g = VisualGroup.group(s2);
						export(g);
					}
				} else {
					export((VisualMember) s[0]);
				}
			}
        });
	}
	static String exportAs = Messages
		.getString("ExportVisualMemberEditor.ExportDialogTitle"); //$NON-NLS-1$
	public File getDefaultSaveDirectory(){
		return CoolShapes.findDefaultDirectory();
	}
	/*
	 * The GUI portion of the exporting
	 */
	public void export(VisualMember v, File dest, JFrame host, String nameOfApp) {
		// Preview support is forced on for the write and restored after the try block, whether the
		// write succeeded or a caught exception occurred.
		boolean prev = v.supportsPreview();
		v.setSupportsPreview(true);
		File save = null;
		try {
			File destination = dest;
			String name = v.getName();
			if(destination==null){
				// The default directory for this dialog title is only seeded when none has been
				// stored yet, so a directory chosen earlier is kept.
				if (MiscIO.getDefaultDirectory(exportAs) == null) {
					File d = getDefaultSaveDirectory();
					if (d != null) MiscIO.setDefaultDirectory(exportAs, d);
				}
				destination = MiscIO.saveFileDialog(destination, 
						host, 
						exportAs, 
						name, 
						Messages.getString("ExportVisualMemberEditor.3") //$NON-NLS-1$
				);
			}
			if (destination == null) {
				// Cancellation is caught and ignored below, so a cancelled dialog shows no error.
				throw new UserCancelledException(); //throws UserCancelledException if save dialog was cancelled
			}
			save = destination;
			XMLZipWriter writer = new XMLZipWriter(
					save,
					new XMLDocumentWrapper(
							v, 
							save.getName(), 
							save.getPath(), 
							nameOfApp
					)
			);
			writer.run();
		} catch (UserCancelledException e) {
		} catch (Exception ex) {
			ErrorManager
					.showErrorDialog(Messages
							.getString("ExportVisualMemberEditor.ExportSaveError") + ex.getLocalizedMessage()); //$NON-NLS-1$
			ErrorManager.println(ex);
		}
		v.setSupportsPreview(prev);
		CoolShapes.global.updateFiles();
	}
	protected void export(VisualMember v){
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		// Without a selected document editor there is no frame to host the dialog, so nothing is
		// exported.
		if (docEditor == null) return;
		export(v, null, docEditor.getRootFrame(), nameOfApp);
	}
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember) return true;
		return false;
	}
	public JPanel getPanel() {
		return null;
	}
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		int visualMemberCount = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) visualMemberCount++;
		}
		// The item is enabled for any selection holding a member, which matches the grouping path
		// ignoring non-members.
		exportItem.setEnabled(visualMemberCount > 0);
	}
	public void updateObjectMenu(JMenu menu){
        // A separator is added only when the menu already has items, so the menu never begins with
        // a separator.
        if (menu.getItemCount() > 0) menu.addSeparator();
        menu.add(exportItem);
	}
}
