/*
 * Shows a language model's phrases in a single-selection list and follows a Recognizer's events.
 * setSource registers the panel as the recognizer's done and detected listener and fills the list
 * from its model. After that, each done event selects the recognized phrase. When the panel is
 * built with echo, a selection listener speaks the chosen phrase through the same Recognizer while
 * vocal feedback is on, so setSource must run before vocal feedback can trigger.
 */
package com.apple.speech.recognition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// shows the speakable phrases and highlights the recognized one
public class FeedbackPanel extends JPanel implements DoneEventListener, DetectedEventListener {
	JList        fSpeakableItems             = new JList();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	Border       border1;
	TitledBorder titledBorder3;
	BorderLayout borderLayout1               = new BorderLayout();
	Border       border2;
	Border       border3;
	/**
	 * Off by default; both speaking paths check it, so selecting a phrase stays silent until
	 * setVocalFeedback(true).
	 */
	boolean     	fVocalFeedback          			 = false;
	/**
	 * Null until setSource runs; every speakText call goes through it.
	 */
	Recognizer 		fRecognizer                      = null;

	public FeedbackPanel() {
		// The no-argument form turns echo on, so the selection listener is installed.
		this(true);
	}

  public FeedbackPanel(boolean echo) {
		try {
			// If this throws, the catch below prints the error, and the panel stays partly built
			// with no selection listener.
			jbInit();

			// speak the selected phrase when vocal feedback is on
			if (echo) {
				ListSelectionListener lsl = new ListSelectionListener() 
					{
						public void valueChanged(ListSelectionEvent lse) 
							{
								Object selected = fSpeakableItems.getSelectedValue();
								// getSelectedValue is null after a selection is cleared, which is
								// why it is checked.
								if (fVocalFeedback && selected != null) {
									fRecognizer.speakText(selected.toString());
								}
							}
					};
				fSpeakableItems.addListSelectionListener(lsl);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		titledBorder1 = new TitledBorder(BorderFactory.createEmptyBorder(),"");
		titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),"Speakable Items");
		border1 = BorderFactory.createCompoundBorder(titledBorder2,BorderFactory.createEmptyBorder(0,4,4,4));
		titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),"Speakable Items");
		border2 = BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),"Speakable Items"),BorderFactory.createEmptyBorder(0,2,6,2));
		border3 = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(Color.white,new Color(168, 168, 168)),BorderFactory.createEmptyBorder(2,2,2,2));

		// Lays the compound etched border around the panel and the BorderLayout inside it, then
		// places the list in the centre.
		this.setBackground(UIManager.getColor("CheckBox.background"));
		this.setBorder(border2);
		this.setLayout(borderLayout1);

		fSpeakableItems.setFont(new java.awt.Font(".Aqua Kana", 0, 12));
		fSpeakableItems.setBorder(titledBorder1);
		fSpeakableItems.setSelectionBackground(Color.blue);
		fSpeakableItems.setSelectionForeground(Color.white);
		// With single selection, getSelectedValue names exactly one phrase, which handleDoneEvent
		// compares with the recognized one.
		fSpeakableItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.add(fSpeakableItems, BorderLayout.CENTER);
	}

	public void setSource(Recognizer recognizer) {
		// Detaching from the previous recognizer first keeps its events from reaching this panel
		// after the switch.
		if (fRecognizer != null) {
			fRecognizer.removeDoneEventListener(this);
			fRecognizer.removeDetectedEventListener(this);
		}

		// The recognizer must be non-null, and its phrases are loaded before the panel starts
		// listening.
		setLanguageModel(recognizer.getLanguageModel());
		recognizer.addDoneEventListener(this);
		recognizer.addDetectedEventListener(this);
		// Stored last, so the removal above still sees the old recognizer.
		fRecognizer = recognizer;
	}
	
	public Recognizer getSource() {
		return fRecognizer;
	}
	
	public void setVocalFeedback(boolean feedback) {
		fVocalFeedback = feedback;
	}

	public boolean getVocalFeedback() {
		return fVocalFeedback;
	}
	
	private void setLanguageModel(LanguageModel model) {
		String[] phrases = model.getPhrases();
		
		// A null or empty phrase array returns early and leaves the previous list on screen, as
		// happens with a complex model that has no phrases.
		if ((phrases == null ) || (phrases.length == 0)) {
			return;
		}
		
		// fill the list with the phrases
		DefaultComboBoxModel listmodel = new DefaultComboBoxModel();
		// A fresh model replaces the old one, so phrases from an earlier source are dropped.
		fSpeakableItems.setModel(listmodel);
	
		for (int i = 0; i < phrases.length; ++i) {
			listmodel.addElement(phrases[i]);
		}		
	}

	public void handleDoneEvent(DoneEvent e) {
	    // When the recognized phrase is already selected, selecting it again would change nothing
	    // and fire no selection event, so it is spoken here directly. Otherwise, selecting it
	    // fires the listener, which speaks it when echo and vocal feedback are on.
	    if ((e.getPhraseRecognized().equals(fSpeakableItems.getSelectedValue())) && fVocalFeedback) {
	    	// phrase already selected, so speak it again
			fRecognizer.speakText(fSpeakableItems.getSelectedValue().toString());
		} else {
	    	// select the recognized phrase
	    	fSpeakableItems.setSelectedValue(e.getPhraseRecognized(), true);
	    }	
	}

	public void handleDetectedEvent(DetectedEvent e) {
	    // Only logs to standard output and leaves the event's continue flag untouched.
	    System.out.println("I hear you!");
	}
}
