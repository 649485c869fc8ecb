/*
 * Adds show-rulers and show-guides check items to the canvas context menu and applies their
 * toggles. updateContextualMenu loads each item's state from the frame and canvas while
 * adjustingControls is set, so the item listener ignores those programmatic changes. A user toggle
 * selects the clicked object, changes visibility, refreshes the frame's view items and repaints
 * the canvas panel.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Guides;
import com.t4l.editor.Editor;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class WBCanvasViewEditor extends Editor {

	WebBlenderFrame frame;

	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem;
	
	Object[] contextualArray = new Object[] {};
	/**
	 * True only while updateContextualMenu sets the items' state.
	 */
	boolean adjustingControls = false;
	
	/**
	 * The clicked object is selected before the null check, so it stays selected even when no
	 * canvas or panel is present and nothing else changes.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if(adjustingControls) return;
			select(contextualArray, false);
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			VisualCanvas vc = frame.getCanvas();
			if(vc == null || vcp == null)return;
			if (e.getSource() == rulersItem) {
				frame.setRulersVisible(rulersItem.isSelected());
			} else if(e.getSource() == guidesItem){
				vc.getGuides().setVisible(guidesItem.isSelected());
			}
			frame.updateViewItems(true);
			vcp.repaint();
		}
	};

	public WBCanvasViewEditor(WebBlenderFrame frame){
		super(frame.getSelectionModel());
		this.frame = frame;
		
		rulersItem = new BetterCheckBoxMenuItem(Messages.getString("menuShowRulers"));
		guidesItem = new BetterCheckBoxMenuItem(Messages.getString("menuShowGuides"));
		
		rulersItem.addItemListener(itemListener);
		guidesItem.addItemListener(itemListener);
	}
	
	public boolean shouldShow(){
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualCanvas)return true;
		return false;
	}

	public JPanel getPanel(){return null;}
	public void updatePanel(){}
    
	public void updateContextualMenu(JPopupMenu menu,Object clickedObject){
		contextualArray = new Object[] {clickedObject};
		adjustingControls = true;
		VisualCanvas vc = frame.getCanvas();
		// Without a canvas both items are disabled, and their checked state is left as it was.
		if(vc == null){
			rulersItem.setEnabled(false);
			guidesItem.setEnabled(false);
		}else{
			Guides guides = vc.getGuides();
			// Guides can be toggled only when at least one guide exists; rulers can always be
			// toggled once a canvas exists.
			boolean guidesExist = guides.getGuidesCount() > 0;
			guidesItem.setEnabled(guidesExist);
			guidesItem.setSelected(guides.areVisible());
			rulersItem.setEnabled(true);
			rulersItem.setSelected(frame.areRulersVisible());
		}
		adjustingControls = false;
			
		// A separator is added only when earlier editors have already put entries in the menu.
		if(menu.getComponentCount() > 0) menu.addSeparator();
		menu.add(rulersItem);
		menu.add(guidesItem);
	}
}
