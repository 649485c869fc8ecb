/*
 * Edits the fill of the selected objects through a panel with a fill label or checkbox, a paint
 * well and a texture-file button. The panel shows one of two cards: a label with a well when a
 * fill is required, which is always the case for a canvas lead, or a checkbox with a well when the
 * fill can be switched off. Changes made by the user go to the inherited setFill, setFillActive
 * and chooseTexturePaintFile. updatePanel copies the editor's paint and fill state back into the
 * controls. A shared adjusting counter stops these two directions from setting each other off.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.PaintWell;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.resources.Messages;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBFillEditor extends FillableEditor {
	ApplicationFrame frame;
	SimplePanel simplePanel = new SimplePanel(this);
	

    public WBFillEditor(ApplicationFrame f) {
    	super(f);
    	this.frame = f;
    }
    

    /**
     * Shown only when every selected object passes acceptsObject; an empty selection skips the
     * loop and returns true.
     */
    public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		
		for (int a = 0; a < obj.length; a++) {
				if (!acceptsObject(obj[a])) {
				return false;
			}
		}
		
		return true;
	}
  
	public boolean acceptsObject(Object obj) {
		// A scroll pane is judged by its first child, so a scroll pane wrapping a fillable object
		// that is neither a text box nor a box is accepted.
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (obj instanceof Fillable) {
			// Text boxes and boxes are turned away even when they are Fillable.
			if (obj instanceof VisualTextBox) {
				return false;
			}
			if (obj instanceof VisualBox) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
  
	/**
	 * The same panel instance is returned every time, so its controls keep their state between
	 * selections.
	 */
	public JPanel getPanel() { return simplePanel; };
  
    public void updatePanel() {
		simplePanel.updatePanel();
	}
    
    static class SimplePanel extends JPanel {
    	/**
    	 * Above zero while a listener or updatePanel is running. A listener that fires while
    	 * updatePanel sets the controls returns without writing back, and an updatePanel call made
    	 * during an edit leaves the controls alone.
    	 */
    	int adjusting;
    	JLabel label;
    	CardLayout cardLayout;
    	JPanel cardPanel;
    	JCheckBox checkbox;
    	PaintWell well1;
    	PaintWell well2;
    	JButton chooseFile;
    	JPanel labelPanel;
    	JPanel checkboxPanel;
    	final WBFillEditor editor;

    	public SimplePanel(WBFillEditor editor) {
    		super(new GridBagLayout());
    		this.editor = editor;
    		
			adjusting = 0;
    		label = new JLabel(Messages.getString("fillEditorFillLabel"));
    		cardLayout = new CardLayout();
    		cardPanel = new JPanel(cardLayout);
    		checkbox = new JCheckBox(Messages.getString("fillEditorFillLabel"));
    		well1 = new PaintWell(Color.white, true);
    		well2 = new PaintWell(Color.white, true);
    		chooseFile = new JButton(Messages.getString("fillEditorChooseFileLabel"));
    		labelPanel = new JPanel(new GridBagLayout());
    		checkboxPanel = new JPanel(new GridBagLayout());
    		
    		GridBagConstraints c = new GridBagConstraints();
    		
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 0.0;
    		c.weighty = 0.0;
    		c.insets = new Insets(0,0,0,0);
    		// Top row: the card panel on the left, a blank panel with weightx 1 that takes up the
    		// spare width, and the choose-file button anchored to the east.
    		add(cardPanel, c);
    		c.gridx++;
    		c.weightx = 1.0;
    		add(new JPanel(), c);
    		c.insets = normalInsets;
    		c.gridx++;
    		c.weightx = 0.0;
    		c.anchor = GridBagConstraints.EAST;
    		add(chooseFile, c);
    		chooseFile.setFont(preferedFont);
    		if (usingMac) {
    			chooseFile.setUI(new PadButtonUI());
    		}
    		
    		// These card names must match the strings passed to cardLayout.show in updatePanel.
    		cardPanel.add(labelPanel, "label");
    		cardPanel.add(checkboxPanel, "checkbox");
    		
    		// The constraints object is reused, so gridx, weights, fill and anchor are reset here.
    		// Both cards then get the same layout: control, well, then a stretching filler.
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 0.0;
    		c.weighty = 0.0;
    		c.fill = GridBagConstraints.NONE;
    		c.anchor = GridBagConstraints.WEST;
    		
    		labelPanel.add(label, c);
    		c.gridx++;
    		labelPanel.add(well1, c);
    		c.gridx++;
    		c.weightx = 1.0;
    		labelPanel.add(new JPanel(), c);    		

    		c.gridx = 0;
    		c.weightx = 0.0;
    		checkboxPanel.add(checkbox, c);
    		c.gridx++;
    		checkboxPanel.add(well2, c);
    		c.gridx++;
    		c.weightx = 1.0;
    		checkboxPanel.add(new JPanel(), c);
    		
    		// Each card needs its own well, because a component can sit in only one parent. Both
    		// wells act the same way.
    		well1.setToolTipText(Messages.getString("fillEditorColorWellToolTip"));
    		well1.setSupportsPaints(true);
			well1.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				// Drops events caused by updatePanel setting the well, so that a refresh is
    				// not written back as a user edit.
    				if (adjusting > 0) return;
    				adjusting++;
    				editor.setFill(well1.getPaint());
    				adjusting--;
    				
    			}
    		});
    		well2.setToolTipText(Messages.getString("fillEditorColorWellToolTip"));
    		well2.setSupportsPaints(true);
			well2.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				if (adjusting > 0) return;
    				adjusting++;
    				editor.setFill(well2.getPaint());
    				adjusting--;
    				
    			}
    		});
    		checkbox.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				if (adjusting > 0) return;
    				adjusting++;
    				editor.setFillActive(checkbox.isSelected());
    				adjusting--;
    				
    			}
    		});
    		// Unlike the other controls, this button does not check adjusting.
    		chooseFile.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				editor.chooseTexturePaintFile();
    			}
    		});
    		
    	}
    	
    	public void updatePanel() {
    		if (adjusting > 0) return;
    		adjusting++;
    		Paint p = editor.getPaint();
    		well1.setPaint(p);
    		// Both wells get the same paint and enabled state, so they match whichever card is
    		// shown, and they are disabled while the fill is inactive.
    		well1.setEnabled(editor.isFillActive());
    		well2.setPaint(p);
    		well2.setEnabled(editor.isFillActive());
    		checkbox.setSelected(editor.isFillActive());
    		// A required fill shows the label card, which has no checkbox, so the fill cannot be
    		// turned off.
    		if (editor.isFillRequired()) {
    			cardLayout.show(cardPanel, "label");
    		} else {
    			cardLayout.show(cardPanel, "checkbox");
    		}    		
    		adjusting--;
    	}
    }

    /**
     * Adds one case to the inherited rule. For example, if super returns false but the lead
     * fillable is a VisualCanvas, the result is true.
     */
    public boolean isFillRequired() {
    	boolean b = super.isFillRequired();
    	if (b) {
    		return b;
    	}
    	if (getLeadFillable() instanceof VisualCanvas) {
    		return true;
    	}
    	return b;
    }
}
