package com.t4l.swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item that copies another check box item's text, icon, tooltip, enabled state and selection,
 * and pushes its own selection changes back.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {

	JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
	super("");
	assign(original);
	addItemListener(itemListener);
	}

	/** While calling set Selected we don't update the original
	*/
	int adjusting = 0;
	ItemListener itemListener = new ItemListener() {

	/** Sent when the item changes; copies the new state to the original
	*/
	public void itemStateChanged(ItemEvent e) {
		if (adjusting > 0) return;
		if (original != null) original.setSelected(isSelected());
	}
	};



	/** Assign us to the new one
	*/
	public void assign(JCheckBoxMenuItem obj) {
	original = obj;
	// obj must not be null; its properties are read directly.
	setText(original.getText());
	setIcon(original.getIcon());
	setToolTipText(original.getToolTipText());
	setEnabled(original.isEnabled());
	adjusting ++;
	setSelected(obj.isSelected()); // Don't push this change back to the original
	adjusting --;
	};
}
