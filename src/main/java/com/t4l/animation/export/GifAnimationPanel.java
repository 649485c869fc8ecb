/*
 * Swing settings panel for GIF export that loads and saves the same
 * "<settingsName>.gifAnimationExport.*" keys GifAnimationExporter reads. Three grouped radio
 * buttons pick the palette. A slider sets the color or gray count, a combo box picks how often
 * frames are sampled for colors, a check box turns on diffusion, and a second radio group plus a
 * spinner set looping. Two listeners keep the label text and the enabled state of the controls in
 * step with the palette choice. load fills the controls from prefs and re-syncs them, save writes
 * them back, and setSettings switches the key prefix and reloads.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SettingsPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifAnimationPanel extends SettingsPanel
{
	JRadioButton    grays; //grayscale palette
	JRadioButton    basic; //basic gif color palette
	JRadioButton    optimized; //palette reduced from the animation's own colors
	/**
	 * Range 4 to 256; with snap-to-ticks at spacing 4, values land on multiples of 4.
	 */
	JSlider         colorSlider = new JSlider(4,256);
	JCheckBox       diffusion;
	JRadioButton    loopOnce;
	JRadioButton    loopButton; 
	JRadioButton    loopForever;
	/**
	 * The spinner allows 1 to 65535, but save stores its value as-is, so 1 or 65535 entered here
	 * reads back as "Play Once" or "Loop Forever".
	 */
	JSpinner        loopCount = new JSpinner(new SpinnerNumberModel(1, 1, 65535, 1));
	/**
	 * Prefix for every preference key; "default" unless setSettings changes it.
	 */
	String settingsName;
	JLabel colorLabel;
	/**
	 * Refers first to the slider row, then is reassigned to the frame-sampling row, so
	 * buttonListener enables and disables only the combo-box row.
	 */
	JPanel flow;
	JComboBox comboBox;


	/**
	 * The slider and its label are enabled for the optimized and grayscale palettes, and the
	 * sampling row only for optimized, the only palette built from frame colors.
	 */
	ActionListener buttonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
			colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
			// Refreshes the label text, since "Grays:" or "Colors:" depends on which palette is
			// selected.
			changeListener.stateChanged(null);
			flow.setEnabled(optimized.isSelected());
		}
	};

	/**
	 * w and h only ever grow, so the label keeps the largest size it has had.
	 */
	ChangeListener changeListener = new ChangeListener()
	{
		int w = 0;
		int h = 0;
		// The event is never read, so callers may pass null.
		public void stateChanged(ChangeEvent e)
		{
			if (GifAnimationPanel.this.grays.isSelected())
			{
				colorLabel.setText("Grays: ("+colorSlider.getValue()+") ");
			}
			else
			{
				colorLabel.setText("Colors: ("+colorSlider.getValue()+") ");
			}

			//only ever grow the label, so the layout doesn't jump as the text changes
			w = Math.max(w, colorLabel.getWidth());
			w = Math.max(w, colorLabel.getPreferredSize().width);

			h = Math.max(h, colorLabel.getHeight());
			h = Math.max(h, colorLabel.getPreferredSize().height);

			if (w > 0) colorLabel.setPreferredSize(new Dimension(w,h));
		}
	};
	PreferenceManager prefs;

	public GifAnimationPanel(PreferenceManager prefs)
	{
		this.prefs = prefs;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Insets defaultInsets = new Insets(2,5,2,5);
		c.gridx = 0;
		// gridy is incremented before each add, so components start at row 1 and each gets its own
		// row.
		c.gridy = 0;
		c.insets = defaultInsets;
		c.anchor = GridBagConstraints.WEST;
		ButtonGroup group = new ButtonGroup();
		grays = new JRadioButton("Grayscale Palette",false);
		group.add(grays);
		c.gridy++;
		add(grays,c);
		basic = new JRadioButton("Basic Palette",false);
		group.add(basic);
		c.gridy++;
		add(basic,c);
		optimized = new JRadioButton("Optimized Palette",true);
		group.add(optimized);
		c.gridy++;
		add(optimized,c);

		flow = new JPanel(new FlowLayout());
		colorLabel = new JLabel(" ");
		colorSlider.setMinorTickSpacing(4);
		colorSlider.setSnapToTicks(true);
		// The listener is attached before setValue so that the value change sets the label's text;
		// colorLabel must already exist at this point.
		colorSlider.addChangeListener(changeListener);
		colorSlider.setValue(256);
		flow.add(colorLabel);
		flow.add(colorSlider);
		c.gridy++;
		add(flow, c);

		c.gridy++;
		flow = new JPanel (new FlowLayout())
		{
			// JPanel.setEnabled does not reach its children, so this override passes the state on
			// to the label and the combo box.
			public void setEnabled(boolean enabled)
			{
				super.setEnabled(enabled);
				Component[] comps = getComponents();
				for (int i = 0; i < comps.length; i++)
				{
					comps[i].setEnabled(enabled);
				}
			}
		};

		flow.add (new JLabel ("Gather colors from every ") );
		comboBox = new JComboBox();
		comboBox.addItem ("single");
		comboBox.addItem ("second");
		comboBox.addItem ("third");
		comboBox.addItem ("fourth");
		comboBox.addItem ("fifth");
		comboBox.addItem ("tenth");
		flow.add (comboBox);
		flow.add (new JLabel (" frame." ) );
		add (flow, c);

		c.gridy++;
		diffusion = new JCheckBox("Use Diffusion", false);
		add(diffusion,c);
		c.gridy++;
		add(new JSeparator(JSeparator.HORIZONTAL),c);
		loopForever = new JRadioButton("Loop Forever");
		loopOnce = new JRadioButton("Play Once");
		loopButton = new JRadioButton("Loop");
		ButtonGroup loopGroup = new ButtonGroup();
		loopGroup.add(loopForever);
		loopGroup.add(loopOnce);
		loopGroup.add(loopButton);
		JPanel loopFlow1 = new JPanel(new FlowLayout());
		JPanel loopFlow2 = new JPanel(new FlowLayout());
		c.gridy++;
		add(new JLabel("Looping Options:"),c);
		c.gridy++;
		add(loopFlow1,c);
		c.gridy++;
		add(loopFlow2,c);
		loopFlow1.add(loopOnce);
		loopFlow1.add(loopForever);
		loopFlow2.add(loopButton);
		loopFlow2.add(loopCount);
		loopFlow2.add(new JLabel("times"));
		grays.addActionListener(buttonListener);
		basic.addActionListener(buttonListener);
		optimized.addActionListener(buttonListener);

		// Must be set before load, because every key is built from this prefix.
		settingsName = "default";

		load();
	}

	protected String getRevertText()
	{
		return null;
	}
	/**
	* @return <code>true</code> if changes to the dialog box have been made
	* that are not represented in the prefs and <code>false</code> if they have not
	*/
	public boolean isDirty()
	{
		return true;
	}
	/**
	 * Writes all three palette flags, so exactly the selected one is true.
	 */
	public boolean save()
	{
		prefs.setBoolean(settingsName+".gifAnimationExport.grays"    ,grays.isSelected());
		prefs.setBoolean(settingsName+".gifAnimationExport.basic" ,basic.isSelected());
		prefs.setBoolean(settingsName+".gifAnimationExport.optimized"    ,optimized.isSelected());
		prefs.setInt(settingsName+".gifAnimationExport.colors"   ,colorSlider.getValue());
		prefs.setBoolean(settingsName+".gifAnimationExport.diffusion"    ,diffusion.isSelected());
		// The loop choice is encoded as one int: the spinner value, 1 for "Play Once", or 65535
		// for "Loop Forever".
		if(loopButton.isSelected())
			prefs.setInt(settingsName+".gifAnimationExport.loop",((Number)(loopCount.getValue())).intValue());
		else if (loopOnce.isSelected())
			prefs.setInt(settingsName+".gifAnimationExport.loop",1);
		else if(loopForever.isSelected())
			prefs.setInt(settingsName+".gifAnimationExport.loop",65535);

		// Combo index 0 to 5 maps to sampling every 1, 2, 3, 4, 5 or 10 frames; load applies the
		// reverse mapping.
		int frames = 1;
		if (comboBox.getSelectedIndex() == 0)
			frames = 1;
		if (comboBox.getSelectedIndex() == 1)
			frames = 2;
		if (comboBox.getSelectedIndex() == 2)
			frames = 3;
		if (comboBox.getSelectedIndex() == 3)
			frames = 4;
		if (comboBox.getSelectedIndex() == 4)
			frames = 5;
		if (comboBox.getSelectedIndex() == 5)
			frames = 10;
		prefs.setInt (settingsName+".gifAnimationExport.colorFromFrames", frames);

		return true;
	}
	public void load()
	{
		grays.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.grays",false));
		basic.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.basic",false));
		optimized.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.optimized",true));
		colorSlider.setValue(prefs.getInt(settingsName+".gifAnimationExport.colors",256));
		diffusion.setSelected(prefs.getBoolean(settingsName+".gifAnimationExport.diffusion",false));
		// 65535 is also the default, so a missing key shows "Loop Forever".
		int loop = prefs.getInt(settingsName+".gifAnimationExport.loop",65535);
		if (loop == 1)
			loopOnce.setSelected(true);
		else if (loop == 65535)
			loopForever.setSelected(true);
		else
		{
			loopButton.setSelected(true);
			loopCount.setValue(new Integer(loop));
		}

		// Any stored value outside 1, 2, 3, 4, 5 and 10 falls back to index 0, "single".
		int colorFromFrames = prefs.getInt(settingsName+".gifAnimationExport.colorFromFrames", 1);
		int comboIndex = 0;
		if (colorFromFrames == 1)	comboIndex = 0;
		if (colorFromFrames == 2)	comboIndex = 1;
		if (colorFromFrames == 3)	comboIndex = 2;
		if (colorFromFrames == 4)	comboIndex = 3;
		if (colorFromFrames == 5)	comboIndex = 4;
		if (colorFromFrames == 10) 	comboIndex = 5;

		comboBox.setSelectedIndex (comboIndex);

		// setSelected does not fire ActionEvents, so the listener is called directly to bring the
		// enabled state and the label up to date.
		buttonListener.actionPerformed(null);
	}
	public void setSettings(String name)
	{
		settingsName = name;
		load();
	}
	public String getSettings()
	{
		return settingsName;
	}
}
