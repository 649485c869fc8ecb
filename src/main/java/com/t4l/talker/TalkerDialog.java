/*
 * Builds the Swing window that drives any TalkerInterface: the constructor fills the voice list
 * from the talker, selects its current voice, and stacks label, text area, list, optional sliders
 * and the Speak button one per grid row. A slider is added only when the talker's getter returns a
 * non-negative value. Later clicks and slider moves call the talker's setters and start(). Closing
 * the window disposes the talker and ends the JVM.
 */
package com.t4l.talker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the surrogate class to the Talker Class. It contains a dialog that allows
 * the user to type in text for synthesis and specify userdefined voice parameters.
 * 
 * @see Talker
 */
public class TalkerDialog extends JFrame {
	/**
	 * Every action in the dialog goes through this reference, so the dialog works the same with
	 * Talker or any single platform talker.
	 */
	TalkerInterface talker;
	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JLabel textEntryLabel = new JLabel();
	JTextArea textEntryArea = new JTextArea();
	JButton speakButton = new JButton();
	JLabel voiceListLabel = new JLabel();
	JList voiceList = new JList();
	JScrollPane jScrollPane1 = new JScrollPane();
	/**
	 * These stay null when the talker reports the setting as unsupported; slider_stateChanged
	 * matches sources by identity, so a missing slider never matches.
	 */
	JSlider volSlider;
	JSlider rateSlider;
	JSlider pitchSlider;
	JLabel volLabel = new JLabel("Volume");
	JLabel rateLabel = new JLabel("Rate");
	JLabel pitchLabel = new JLabel("Pitch");
	float volume = -1f;
	float rate = -1f;
	float pitch = -1f;

	//Construct the frame
	public TalkerDialog(TalkerInterface talker) {
		this.talker = talker;
		contentPane = (JPanel) this.getContentPane();

		setSize(new Dimension(360,300));
		this.setTitle("T4L Talker");
		textEntryLabel.setRequestFocusEnabled(false);
		textEntryLabel.setText("Enter the text to synthesize and press the speak button.");

		textEntryArea.setText("");
		textEntryArea.setColumns(55);
		speakButton.setText("Speak");
		speakButton.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				speakButton_mouseClicked(e);
			}
		});
		voiceListLabel.setText("To change voice, select one from the list.");

		jPanel1.setLayout(null);
		voiceList.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				voiceList_mouseClicked(e);
			}
		});
		voiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setBounds(5,142,340,64);
		jScrollPane1.getViewport().add(voiceList, null);
		// The list must be filled before setSelectedValue; if the talker's current voice name is
		// not among the listed names, nothing is selected.
		voiceList.setListData(talker.getVoices());
		String currentVoice = talker.getVoice();
		voiceList.setSelectedValue(currentVoice,true);

		GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		// gy goes up after each add, so components stack top to bottom in the order added and a
		// skipped slider leaves no empty row.
		int gx = 0;
		int gy = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(0,0,0,0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = gx;
		gbc.gridy = gy++;
		contentPane.add(textEntryLabel, gbc);
		gbc.gridx = gx;
		gbc.gridy = gy++;
		// Only the text area and the voice list get weighty 1, so they share any extra height
		// while labels, sliders and the button keep their preferred height.
		gbc.weighty = 1;
		contentPane.add(textEntryArea, gbc);
		gbc.gridx = gx;
		gbc.gridy = gy++;
		gbc.weighty = 0;
		contentPane.add(voiceListLabel, gbc);
		gbc.gridx = gx;
		gbc.gridy = gy++;
		gbc.weighty = 1;
		contentPane.add(jScrollPane1, gbc);
		// a negative value means the talker does not support the setting, so no slider
		if (talker.getVolume() >= 0) {
			// The talker's 0.0–1.0 value maps to 0–100, e.g. 0.75 gives 75; a value above 1.0
			// would be outside the slider's range, which JSlider rejects.
			volSlider = new JSlider(JSlider.HORIZONTAL, 0,100,(int) (talker.getVolume() * 100));
			volSlider.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent arg0) {
					slider_stateChanged(arg0);

				}

			});	
			gbc.gridx = gx;
			gbc.gridy = gy++;
			gbc.weighty = 0;
			contentPane.add(volLabel, gbc);
			gbc.gridx = gx;
			gbc.gridy = gy++;
			contentPane.add(volSlider, gbc);
		}
		if (talker.getRate() >= 0) {
			rateSlider = new JSlider(JSlider.HORIZONTAL, 0,100,(int) (talker.getRate() * 100.0f));
			rateSlider.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent arg0) {
					slider_stateChanged(arg0);

				}

			});
			gbc.gridx = gx;
			gbc.gridy = gy++;
			gbc.weighty = 0;
			contentPane.add(rateLabel, gbc);
			gbc.gridx = gx;
			gbc.gridy = gy++;
			contentPane.add(rateSlider, gbc);

		}

		if (talker.getPitch() >= 0) {
			pitchSlider = new JSlider(JSlider.HORIZONTAL, 0,100,(int) (talker.getPitch() * 100.0f));
			pitchSlider.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent arg0) {
					slider_stateChanged(arg0);

				}

			});
			gbc.gridx = gx;
			gbc.gridy = gy++;
			gbc.weighty = 0;
			contentPane.add(pitchLabel, gbc);
			gbc.gridx = gx;
			gbc.gridy = gy++;
			contentPane.add(pitchSlider, gbc);

		}
		gbc.gridx = gx;
		gbc.gridy = gy++;
		gbc.weighty = 0;
		contentPane.add(speakButton, gbc);

		// Lays out the frame once, after every optional row has been added.
		this.validate();

	}
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// The default handling runs first; on closing, the talker is disposed before the JVM
		// exits.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			talker.dispose();
			System.exit(0);
		}
	}

	void speakButton_mouseClicked(MouseEvent e) {
		// With empty text, the selected voice announces its own name instead; if no voice is
		// selected, nothing is spoken.
		if (textEntryArea.getText().length() > 0) {
			talker.setText(textEntryArea.getText());
			talker.start();
		} else {
			String voice = (String)voiceList.getSelectedValue();
			if (voice != null) {
				String sText = "Hello! My name is " + voice + ". What's yours?";
				talker.setText(sText);
				talker.start();
			}
		}

	}

	void voiceList_mouseClicked(MouseEvent e) {
		String voice = (String)voiceList.getSelectedValue();
		// A click can leave the list with no selection, in which case the voice is left unchanged.
		if (voice != null) {

			talker.setVoice(voice);
		}
	}
	void slider_stateChanged(ChangeEvent e) {
		JSlider source = (JSlider)e.getSource();

		// Values are sent only once dragging ends, so one drag gives one setter call instead of
		// one per step.
		if (!source.getValueIsAdjusting()) {

			if (source == volSlider) {
				// Maps the 0–100 slider back to the 0.0–1.0 range, e.g. 40 becomes 0.4f.
				talker.setVolume(volSlider.getValue() * 0.01f);
			} else if (source == rateSlider) {
				talker.setRate(rateSlider.getValue() * 0.01f);

			} else if (source == pitchSlider) {
				talker.setPitch(pitchSlider.getValue() * 0.01f);
			} 
		}
	}
}
