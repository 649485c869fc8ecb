/*
 * Adds an "Optimize For Web..." item to the object menu when every selected object is a
 * VisualMember. Choosing it opens an OptimizeDialog for those members. The dialog is created on
 * first use and then reused, with setMembers handing it the current selection each time.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class WBFlattenEditor extends Editor {
	ApplicationFrame f;
	JMenuItem menuItem = new JMenuItem("Optimize For Web...");
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			showOptions();
		}
	};
	/**
	 * Null until the first showOptions call; the same dialog is kept after that.
	 */
	OptimizeDialog dialog;

	public WBFlattenEditor(ApplicationFrame f) {
		super(f.getSelectionModel());
		this.f = f;
		menuItem.addActionListener(actionListener);
	}
	
	/**
	 * An empty selection skips the loop and returns true.
	 */
	public boolean shouldShow() {
		Object[] s = f.getSelectionModel().getSelection();
		for (int a = 0; a < s.length; a++) {
			if (!acceptsObject(s[a])){
				return false;
			}
		}
		return true;
	}
	
	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualMember;
	}
	
	public JPanel getPanel() {
		return null;
	}
	
	public void updatePanel() {
		// nothing
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is only added when earlier editors already put items in the menu.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(menuItem);
	}
	
	public void showOptions() {
		Object[] obj = f.getSelectionModel().getSelection();
		VisualMember[] m = isolateVisualMembers(obj);
		// Later calls only replace the members; the dialog object, and whatever state it holds, is
		// reused.
		if (dialog == null) {	
			dialog = new OptimizeDialog(f, m, f);
		} else {
			dialog.setMembers(m);
		}
		dialog.pack();
		// Passing null centres the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	/** Method returns the members of obj that are VisualMembers.
	 */
	protected VisualMember[] isolateVisualMembers(Object[] obj) {
		// Two passes: the first counts members so the array has the exact size, and the second
		// fills it in selection order. For example, three objects of which two are members give an
		// array of length 2.
		int ctr = 0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember) {
				ctr++;
			}
		}
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember) {
				m[ctr++] = (VisualMember) obj[a];
			}
		}
		return m;
	}
}
